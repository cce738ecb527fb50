/*
 * Runs IntelliJ structural search with a PHP template and returns each match as a project-relative
 * path, a 1-based line and the matched text. structural_search first waits for external changes
 * and indexing. It then runs collectMatches under the caller's timeout; collectMatches finds every
 * match in one read action and converts the first maxResults through convertMatchResult in a
 * second. Results go into a CopyOnWriteArrayList owned by the tool, so entries added before a
 * timeout are still returned, flagged timedOut. A malformed template becomes an MCP error.
 */
package com.intellij.php.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.util.awaitExternalChangesAndIndexing
import com.intellij.mcpserver.util.projectDirectory
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.php.mcp.PhpMcpBundle
import com.intellij.structuralsearch.MalformedPatternException
import com.intellij.structuralsearch.MatchOptions
import com.intellij.structuralsearch.MatchResult
import com.intellij.structuralsearch.Matcher
import com.intellij.structuralsearch.plugin.util.CollectingMatchResultSink
import com.jetbrains.php.lang.PhpFileType
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Logger keyed by StructuralSearchToolset, so entries appear under that class's category.
 */
private val logger = Logger.getInstance(StructuralSearchToolset::class.java)

/**
 * Runs the whole search in one read action, then converts at most [maxResults] matches
 * in a second read action and adds the converted ones to [matches].
 */
private suspend fun collectMatches(
  project: Project,
  matchOptions: MatchOptions,
  maxResults: Int,
  toolset: StructuralSearchToolset,
  projectDir: Path,
  matches: MutableList<StructuralSearchToolset.StructuralMatch>,
) {
  // Holds every match the matcher reports in memory; nothing limits their number before the
  // conversion step.
  val sink = CollectingMatchResultSink()

  readAction {
    // PSI reads need a read action; every match is collected before truncation.
    Matcher(project, matchOptions).findMatches(sink)
  }

  // convertMatchResult reads PSI elements and their documents, so the conversion needs its own
  // read action as well.
  readAction {
    // Conversions returning null are dropped, so fewer than maxResults may be appended; existing
    // entries stay.
    sink.matches.take(maxResults).mapNotNull { match ->
      toolset.convertMatchResult(match, projectDir)
    }.let { matches.addAll(it) }
  }
}

/**
 * MCP toolset for structural search in the project's PHP code.
 */
class StructuralSearchToolset : McpToolset {

  @McpTool
  @McpDescription(
    """
    |Searches the project's PHP code with a structural search template.
    |The template is PHP code in which template variables, written ${'$'}name${'$'}, stand for any one token,
    |e.g. "${'$'}a${'$'} + ${'$'}b${'$'}" or "count(${'$'}x${'$'})".
    |Returns the matches with their file, line and matched text.
    |
    |Note: Lines are 1-based.
    """
  )
  /**
   * maxResults only caps conversion, after the full search has run. 0 yields no matches, and a
   * negative value makes take throw IllegalArgumentException. A timeout of 0 or less makes
   * withTimeoutOrNull return null at once, so the answer is empty with timedOut true.
   */
  suspend fun structural_search(
    @McpDescription("Structural search template; ${'$'}name${'$'} marks a template variable")
    pattern: String,
    @McpDescription("Maximum number of matches to return (default 100)")
    maxResults: Int = 100,
    @McpDescription("Timeout in milliseconds")
    timeout: Int = 10000,
  ): StructuralSearchResult {
    currentCoroutineContext().reportToolActivity(PhpMcpBundle.message("label.structural.search", pattern))
    val project = currentCoroutineContext().project
    val projectDir = project.projectDirectory

    awaitExternalChangesAndIndexing(project)

    val matchOptions = MatchOptions().apply {
      searchPattern = pattern
      fileType = PhpFileType.INSTANCE
    }
    // As in get_inspections, a timed-out search returns the matches converted so far.
    val matches = CopyOnWriteArrayList<StructuralMatch>()
    // collectMatches returns Unit, so the block's result is null only when the timeout cut it off,
    // which sets timedOut.
    val timedOut = try {
      withTimeoutOrNull(timeout.milliseconds) {
        collectMatches(project, matchOptions, maxResults, this@StructuralSearchToolset, projectDir, matches)
      } == null
    }
    catch (e: MalformedPatternException) {
      mcpFail(e.message ?: "Malformed pattern: $pattern")
    }

    if (logger.isTraceEnabled) logger.trace("structural_search completed: timedOut=$timedOut, matchesCount=${matches.size}")
    return StructuralSearchResult(matches.toList(), timedOut)
  }

  /**
   * Converts one match, or returns null when the match has no file.
   */
  fun convertMatchResult(match: MatchResult, projectDir: Path): StructuralMatch? {
    // Each null return drops the match: no matched element, an element without a file or virtual
    // file, or a file with no document.
    val element = match.match ?: return null
    val virtualFile = element.containingFile?.virtualFile ?: return null
    val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null
    return StructuralMatch(
      filePath = projectDir.relativize(virtualFile.toNioPath()).toString(),
      line = document.getLineNumber(element.textOffset) + 1,
      text = match.matchImage,
    )
  }

  /**
   * With EncodeDefault NEVER, a false timedOut is left out of the JSON, so the field appears only
   * after a timeout.
   */
  @Serializable
  data class StructuralSearchResult(
    @property:McpDescription("Matches found, at most maxResults")
    val matches: List<StructuralMatch>,
    @property:McpDescription(
      "Indicates whether the search was timed out. " +
      "'true' value means that the matches may be incomplete. " +
      "'false', 'null' or missing value means that the search has not been timed out."
    )
    @property:EncodeDefault(EncodeDefault.Mode.NEVER)
    val timedOut: Boolean? = false,
  )

  @Serializable
  data class StructuralMatch(
    @property:McpDescription("Path of the file relative to the project root")
    val filePath: String,
    @property:McpDescription("1-based line number where the match starts")
    val line: Int,
    @property:McpDescription("The matched text")
    val text: String,
  )
}
