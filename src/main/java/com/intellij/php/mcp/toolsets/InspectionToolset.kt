/*
 * Exposes two MCP tools that run the IDE's main highlighting passes over one project file.
 * get_inspections lists the problems at or above a chosen severity, along with the quick fixes
 * that can be auto-applied. apply_quick_fix reruns the same passes and invokes a fix chosen by
 * name at a 1-based line and column. Both tools resolve the path, wait for external changes and
 * indexing, and then obtain the virtual file, PSI file and document before highlighting. A fix
 * name is the descriptor's display name, or else the action text, in both tools, so names listed
 * by get_inspections can be matched by apply_quick_fix.
 */
package com.intellij.php.mcp.toolsets

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightingSessionImpl
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.multiverse.CodeInsightContexts
import com.intellij.codeInspection.ex.QuickFixWrapper
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.util.awaitExternalChangesAndIndexing
import com.intellij.mcpserver.util.projectDirectory
import com.intellij.mcpserver.util.resolveInProject
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.jobToIndicator
import com.intellij.openapi.util.ProperTextRange
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.php.mcp.PhpMcpBundle
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Every trace call below checks isTraceEnabled first, so its message string is only built when
 * tracing is on.
 */
private val logger = logger<InspectionToolset>()

/**
 * MCP toolset for inspection-related operations.
 * Provides access to IDE code analysis, file problems, and fixes.
 */
@Suppress("unused", "UnusedReceiverParameter")
class InspectionToolset : McpToolset {

  // minSeverity is parsed with valueOf, so input must match these constants exactly, case
  // included; "warning" is rejected.
  enum class ProblemSeverity {
    ERROR,
    WARNING,
    WEAK_WARNING,
    INFORMATION
  }

  // The path and severity are validated and the wait for indexing happens before the timeout
  // starts, so the timeout only bounds file lookup and highlighting. Problems are added to a
  // CopyOnWriteArrayList inside the highlighting callback, and whatever was collected before a
  // timeout is still returned, with timedOut set to true.
  @McpTool
  @McpDescription(
    """
    |Analyzes a file using the IDE's inspections.
    |Returns problems with severity, description, location, and available quick fixes.
    |Use this tool after editing files to validate the code.
    |
    |Each problem includes available quick fixes that can be applied using apply_quick_fix.
    |
    |Note: Lines and columns are 1-based.
    """
  )
  suspend fun get_inspections(
    @McpDescription("Path relative to the project root")
    filePath: String,
    @McpDescription("Minimum severity level: ERROR, WARNING, WEAK_WARNING, INFORMATION. Default: WEAK_WARNING")
    minSeverity: String = "WEAK_WARNING",
    @McpDescription("Timeout in milliseconds")
    timeout: Int = 10000,
  ): InspectionResult {
    currentCoroutineContext().reportToolActivity(PhpMcpBundle.message("label.analyzing.file", filePath))
    val project = currentCoroutineContext().project
    val projectDir = project.projectDirectory
    val resolvedPath = project.resolveInProject(filePath)

    // Existence is checked before regular-file status, so a missing path reports "File not found"
    // rather than "Not a file".
    if (!Files.exists(resolvedPath)) {
      mcpFail("File not found: $filePath")
    }
    if (!Files.isRegularFile(resolvedPath)) {
      mcpFail("Not a file: $filePath")
    }

    // Parse severity
    val severityLevel = try {
      ProblemSeverity.valueOf(minSeverity)
    }
    catch (e: IllegalArgumentException) {
      mcpFail("Invalid severity level: $minSeverity. Valid values: ERROR, WARNING, WEAK_WARNING, INFORMATION")
    }

    // Maps the caller's level onto the platform severity so it can be compared directly with
    // HighlightInfo.severity in the filter loop.
    val minHighlightSeverity = when (severityLevel) {
      ProblemSeverity.ERROR -> HighlightSeverity.ERROR
      ProblemSeverity.WARNING -> HighlightSeverity.WARNING
      ProblemSeverity.WEAK_WARNING -> HighlightSeverity.WEAK_WARNING
      ProblemSeverity.INFORMATION -> HighlightSeverity.INFORMATION
    }

    if (logger.isTraceEnabled) logger.trace("Awaiting external changes and indexing")
    // Waiting here lets highlighting see the current file contents and finished indexes instead of
    // stale or partial ones.
    awaitExternalChangesAndIndexing(project)
    if (logger.isTraceEnabled) logger.trace("External changes and indexing completed")

    val problems = CopyOnWriteArrayList<Problem>()
    // The block's result is compared with null, and withTimeoutOrNull yields null only when time
    // runs out, so timedOut is true exactly on timeout; with the default 10000 the limit is 10
    // seconds.
    val timedOut = withTimeoutOrNull(timeout.milliseconds) {
      // The refresh makes a file written to disk just before this call visible to the virtual file
      // system.
      val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(resolvedPath)
                        ?: mcpFail("Cannot access file: $filePath")
      val psiFile = readAction { PsiManager.getInstance(project).findFile(virtualFile) }
                    ?: mcpFail("Cannot find PSI file: $filePath")
      val document = readAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
                     ?: mcpFail("Cannot get document: $filePath")

      // Run highlighting passes and collect problems at or above the requested severity
      val indicator = DaemonProgressIndicator()
      // The range spans offset 0 to the document length, so the session covers the whole file.
      val fullRange = ProperTextRange(0, document.textLength)
      // Binding the coroutine job to the progress indicator lets a timeout or cancellation stop
      // the running passes through the indicator.
      jobToIndicator(currentCoroutineContext().job, indicator) {
        val context = CodeInsightContexts.defaultContext()
        HighlightingSessionImpl.runInsideHighlightingSession(psiFile, context, null, fullRange, false) { _ ->
          val codeAnalyzer = DaemonCodeAnalyzer.getInstance(project) as DaemonCodeAnalyzerImpl
          val infos = codeAnalyzer.runMainPasses(psiFile, document, indicator)
          for (info in infos) {
            // For example, with minSeverity WARNING, WEAK_WARNING and INFORMATION infos are
            // skipped, while WARNING and ERROR infos are kept.
            if (info.severity < minHighlightSeverity) continue
            problems.add(createProblem(document, info))
          }
        }
      }
    } == null

    if (logger.isTraceEnabled) logger.trace("get_inspections completed: timedOut=$timedOut, problemsCount=${problems.size}")
    // Relativizing against the project directory returns the path in the same project-relative
    // form the caller passed in.
    val path = projectDir.relativize(resolvedPath)
    return InspectionResult(path.toString(), problems.toList(), timedOut)
  }

  // Converts the 1-based position to a document offset, reruns highlighting over the whole file
  // and looks for a highlight covering that offset with a fix whose name equals quickFixName.
  // Unlike get_inspections, this method has no timeout, and candidates are not filtered by
  // isQuickFixAutoApplicable.
  @McpTool
  @McpDescription(
    """
    |Applies a quick fix to resolve an inspection problem.
    |
    |Use the quickFix information from get_inspections result to identify which fix to apply.
    |The tool will re-run the highlighting at the specified location and apply the matching fix.
    |
    |Note: Lines and columns are 1-based.
    """
  )
  suspend fun apply_quick_fix(
    @McpDescription("Path relative to the project root")
    filePath: String,
    @McpDescription("1-based line number where the problem is located")
    line: Int,
    @McpDescription("1-based column number where the problem is located")
    column: Int,
    @McpDescription("The name of the quick fix to apply (from quickFixes[].name in get_inspections result)")
    quickFixName: String,
  ): QuickFixResult {
    currentCoroutineContext().reportToolActivity(PhpMcpBundle.message("label.applying.quick.fix", quickFixName))
    val project = currentCoroutineContext().project
    val resolvedPath = project.resolveInProject(filePath)

    if (!Files.exists(resolvedPath)) {
      mcpFail("File not found: $filePath")
    }
    if (!Files.isRegularFile(resolvedPath)) {
      mcpFail("Not a file: $filePath")
    }

    if (logger.isTraceEnabled) logger.trace("Awaiting external changes and indexing")
    awaitExternalChangesAndIndexing(project)

    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(resolvedPath)
                      ?: mcpFail("Cannot access file: $filePath")

    val psiFile = readAction { PsiManager.getInstance(project).findFile(virtualFile) }
           ?: mcpFail("Cannot find PSI file: $filePath")

    val document = readAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
               ?: mcpFail("Cannot get document: $filePath")

    // Find the offset for the given line and column
    val targetOffset = readAction {
      // Lines are 1-based, so valid values run from 1 to lineCount.
      if (line < 1 || line > document.lineCount) {
        mcpFail("Line number $line is out of range (1-${document.lineCount})")
      }
      val lineStartOffset = document.getLineStartOffset(line - 1)
      val lineEndOffset = document.getLineEndOffset(line - 1)
      // One past the line length is allowed so the position right after the last character can be
      // used; for "abc" starting at offset 10, maxColumn is 4 and column 4 gives offset 13.
      val maxColumn = lineEndOffset - lineStartOffset + 1
      if (column < 1 || column > maxColumn) {
        mcpFail("Column $column is out of range for line $line (1-$maxColumn)")
      }
      lineStartOffset + column - 1
    }

    // Run highlighting passes to get HighlightInfo with quick fixes
    val indicator = DaemonProgressIndicator()
    val fullRange = ProperTextRange(0, document.textLength)
    // These are assigned inside the highlighting callback and read after it returns.
    var matchingFix: IntentionAction? = null
    var matchingFixName: String? = null

    if (logger.isTraceEnabled) logger.trace("Running highlighting passes to find quick fix")
    jobToIndicator(currentCoroutineContext().job, indicator) {
      val context = CodeInsightContexts.defaultContext()
      HighlightingSessionImpl.runInsideHighlightingSession(psiFile, context, null, fullRange, false) { _ ->
        val codeAnalyzer = DaemonCodeAnalyzer.getInstance(project) as DaemonCodeAnalyzerImpl
        val problems = codeAnalyzer.runMainPasses(psiFile, document, indicator)

        // Find the problem at target offset that has the matching quick fix
        for (problem in problems) {
          // Both ends are inclusive, so an offset equal to endOffset still matches that highlight.
          if (targetOffset < problem.startOffset || targetOffset > problem.endOffset) continue
          // Returning null from the callback lets the search visit every registered fix, so within
          // one highlight the last fix with a matching name is kept.
          problem.findRegisteredQuickFix { descriptor, _ ->
            val action = descriptor.getAction()
            val name = descriptor.displayName ?: action.text
            if (name == quickFixName) {
              matchingFix = action
              matchingFixName = name
            }
            null
          }
          // The search stops at the first highlight, in the order returned by runMainPasses, that
          // yields a match.
          if (matchingFix != null) break
        }
      }
    }

    // Reached when no highlight covers the offset or none of its fixes has the requested name.
    if (matchingFix == null) {
      mcpFail("Quick fix '$quickFixName' not found at line $line, column $column")
    }

    // Apply the quick fix
    val commandName = PhpMcpBundle.message("command.name.apply.quick.fix", matchingFixName)
    // The fix runs in a write command with no editor, and all documents are then committed so the
    // PSI reflects the text the fix changed.
    writeCommandAction(project, commandName) {
      matchingFix!!.invoke(project, null, psiFile)
      PsiDocumentManager.getInstance(project).commitAllDocuments()
    }
    if (logger.isTraceEnabled) logger.trace("Quick fix applied successfully")

    return QuickFixResult("Applied quick fix: $matchingFixName")
  }

  /**
   * Checks whether a quick fix can be auto-applied (in batch mode or via ModCommands).
   * - Local quick fixes not available in batch mode are never auto-applicable
   * - ModCommand actions ([IntentionAction.asModCommandAction]) are auto-applicable
   * - Other local quick fixes ([QuickFixWrapper.unwrap] != null) are auto-applicable only if they start in a write action
   */
  private fun isQuickFixAutoApplicable(action: IntentionAction): Boolean {
    val localFix = QuickFixWrapper.unwrap(action)
    if (localFix != null && !localFix.availableInBatchMode()) return false
    if (action.asModCommandAction() != null) return true
    // An action that is neither a local fix nor a ModCommand action ends here and returns false.
    return localFix != null && action.startInWriteAction()
  }

  private fun createProblem(document: Document, info: HighlightInfo): Problem {
    val startOffset = info.startOffset
    val line = document.getLineNumber(startOffset)
    val lineStartOffset = document.getLineStartOffset(line)
    val lineEndOffset = document.getLineEndOffset(line)
    val lineContent = document.getText(TextRange(lineStartOffset, lineEndOffset))
    val column = startOffset - lineStartOffset

    val quickFixes = mutableListOf<QuickFixInfo>()
    // Only fixes that pass isQuickFixAutoApplicable are listed, and each name is built the same
    // way apply_quick_fix matches it.
    info.findRegisteredQuickFix { descriptor, _ ->
      val action = descriptor.getAction()
      if (isQuickFixAutoApplicable(action)) {
        // Prefer the descriptor's display name, falling back to the action text
        val name = descriptor.displayName ?: action.text
        quickFixes.add(QuickFixInfo(name, action.familyName))
      }
      null
    }

    // Values are compared by threshold, so a severity between two standard levels maps to the
    // lower one; a custom level between WARNING and ERROR is reported as WARNING.
    val severity = when {
      info.severity.myVal >= HighlightSeverity.ERROR.myVal -> "ERROR"
      info.severity.myVal >= HighlightSeverity.WARNING.myVal -> "WARNING"
      info.severity.myVal >= HighlightSeverity.WEAK_WARNING.myVal -> "WEAK_WARNING"
      else -> "INFORMATION"
    }

    return Problem(
      severity = severity,
      description = info.description ?: "No description",
      lineContent = lineContent,
      line = line + 1,
      column = column + 1,
      quickFixes = quickFixes
    )
  }

  // With EncodeDefault NEVER, a timedOut equal to its default false is left out of the encoded
  // output, while true is written.
  @Serializable
  data class InspectionResult(
    val filePath: String,
    val problems: List<Problem>,
    @property:McpDescription(
      "Indicates whether the operation was timed out. " +
      "'true' value may mean that the results may be incomplete or partial. " +
      "'false', 'null' or missing value means that the operation has not been timed out."
    )
    @property:EncodeDefault(EncodeDefault.Mode.NEVER)
    val timedOut: Boolean? = false,
  )

  // Holds the confirmation text returned after a fix has been invoked.
  @Serializable
  data class QuickFixResult(
    val message: String,
  )

  // Problem instances are built only by createProblem, which makes line and column 1-based.
  @Serializable
  data class Problem(
    @property:McpDescription("Severity level: ERROR, WARNING, WEAK_WARNING, INFORMATION")
    val severity: String,
    @property:McpDescription("Human-readable description of the problem")
    val description: String,
    @property:McpDescription("The content of the line containing the problem")
    val lineContent: String,
    @property:McpDescription("1-based line number")
    val line: Int,
    @property:McpDescription("1-based column number")
    val column: Int,
    @property:McpDescription("Available quick fixes for this problem")
    val quickFixes: List<QuickFixInfo>,
  )

  // name is the value apply_quick_fix compares with quickFixName, and familyName is copied from
  // the action's familyName.
  @Serializable
  data class QuickFixInfo(
    @property:McpDescription("Display name of the quick fix")
    val name: String,
    @property:McpDescription("Family name for grouping similar fixes")
    val familyName: String,
  )
}
