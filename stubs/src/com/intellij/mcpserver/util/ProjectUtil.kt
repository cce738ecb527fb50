// Stand-in for the MCP server's project helpers: paths relative to the project folder.
package com.intellij.mcpserver.util

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import java.nio.file.Path

val Project.projectDirectory: Path
  get() = Path.of(basePath!!).toAbsolutePath().normalize()

fun Project.resolveInProject(pathInProject: String): Path {
  val resolved = projectDirectory.resolve(pathInProject).normalize()
  if (!resolved.startsWith(projectDirectory)) mcpFail("Specified path '$pathInProject' points outside the project")
  return resolved
}

/** The host has no indexing or external refresh to wait for. */
suspend fun awaitExternalChangesAndIndexing(project: Project) {}
