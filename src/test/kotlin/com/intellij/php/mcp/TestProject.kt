/*
 * Creates a temporary folder with the given files, opens it as an IDE project and wraps it in a
 * Host whose call runs a tool by name with JSON arguments. call turns Kotlin values into JSON,
 * json parses an answer as an object, and fails asserts that a tool throws McpExpectedError with
 * an exact message.
 */
package com.intellij.php.mcp

import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.host.Host
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.assertEquals

/** A project folder made for one test, opened by the host; tools are called as the host calls them. */
class TestProject(vararg files: Pair<String, String>) {
  val dir: Path = Files.createTempDirectory("php-mcp").toRealPath()
  val host: Host

  init {
    // Files are written before the project opens, and parent folders are created for paths such as
    // src/c.php.
    files.forEach { (path, text) -> dir.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
    host = Host(ProjectManager.getInstance().openProject(dir.toString()))
  }

  /**
   * List elements must be strings, or the cast throws. Numbers and booleans stay typed, and
   * anything else becomes its toString text. A repeated name keeps its last value.
   */
  fun call(tool: String, vararg arguments: Pair<String, Any>): String =
    host.call(tool, JsonObject(arguments.associate { (name, value) ->
      name to when (value) {
        is List<*> -> JsonArray(value.map { JsonPrimitive(it as String) })
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
      }
    }))

  fun json(tool: String, vararg arguments: Pair<String, Any>): JsonObject = Json.parseToJsonElement(call(tool, *arguments)).jsonObject

  fun fails(message: String, tool: String, vararg arguments: Pair<String, Any>) =
    assertEquals(message, assertThrows<McpExpectedError> { call(tool, *arguments) }.message)
}
