package com.intellij.php.mcp.toolsets

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.structuralsearch.MatchOptions
import com.intellij.structuralsearch.Matcher
import com.intellij.structuralsearch.plugin.util.CollectingMatchResultSink
import java.nio.file.Path

/**
 * Runs the whole search in one read action, then converts at most [maxResults] matches
 * in a second read action and adds the converted ones to [matches].
 */
private suspend fun timedOutSearch(
  project: Project,
  matchOptions: MatchOptions,
  maxResults: Int,
  toolset: StructuralSearchToolset,
  projectDir: Path,
  matches: MutableList<StructuralSearchToolset.StructuralMatch>,
) {
  val sink = CollectingMatchResultSink()

  readAction {
    // PSI reads need a read action; every match is collected before truncation.
    Matcher(project, matchOptions).findMatches(sink)
  }

  readAction {
    // Conversions returning null are dropped, so fewer than maxResults may be appended; existing
    // entries stay.
    sink.matches.take(maxResults).mapNotNull { match ->
      toolset.convertMatchResult(match, projectDir)
    }.let { matches.addAll(it) }
  }
}
