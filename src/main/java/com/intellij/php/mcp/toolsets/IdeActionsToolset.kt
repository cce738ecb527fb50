/*
 * Exposes two MCP tools that let a client find and run actions registered with the IDE
 * ActionManager. search_ide_actions walks every registered action ID and keeps those whose ID,
 * template text or description contains the query, ignoring case, up to a clamped limit.
 * invoke_ide_action looks up one action and builds a SimpleDataContext holding the project. When
 * paths are given, that context also holds the resolved files, the first file's module and PSI
 * file, and a synthetic IdeView. It then runs the action on the EDT and, for toggle actions, reads
 * the selected state back through the same context.
 */
package com.intellij.php.mcp.toolsets

import com.intellij.ide.IdeView
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.util.resolveInProject
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.php.mcp.PhpMcpBundle
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * MCP toolset for invoking IDE actions programmatically.
 *
 * This toolset provides two tools:
 * - [invoke_ide_action]: Invokes an IDE action by its action ID
 * - [search_ide_actions]: Searches for IDE actions by text query
 */
class IdeActionsToolset : McpToolset {
    /**
     * One search hit; description is null when the action has no description text, and a null
     * description is left out of the encoded output.
     */
    @Serializable
    data class ActionInfo(
        @McpDescription("The action ID (use with invoke_ide_action)")
        val actionId: String,
        @McpDescription("Human-readable action name")
        val name: String,
        @McpDescription("Action description")
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val description: String? = null,
        @McpDescription("Whether the action is a toggle action")
        val isToggleAction: Boolean,
    )

    /**
     * totalFound is the size of the returned list, so it can never exceed the clamped limit and is
     * not the count of all matches.
     */
    @Serializable
    data class SearchActionsResult(
        @McpDescription("Matching actions")
        val actions: List<ActionInfo>,
        @McpDescription("Number of actions found (capped by limit)")
        val totalFound: Int,
        @McpDescription("The query that was used for searching")
        val queryUsed: String,
    )

    /**
     * newSelectedState is filled only for toggle actions; for others it stays null and is omitted
     * when encoded.
     */
    @Serializable
    data class InvokeActionResult(
        @McpDescription("The ID of the invoked action")
        val actionId: String,
        @McpDescription("Whether the action is a toggle action")
        val isToggleAction: Boolean,
        @McpDescription("For toggle actions, the new selected state after execution")
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val newSelectedState: Boolean? = null,
    )

    @McpTool
    @McpDescription(description = """
        |Searches for IDE actions by text query.
        |Use this to discover available actions before calling invoke_ide_action.
    """)
    suspend fun search_ide_actions(
        @McpDescription(description = "Text to search for in action ID, name, and description (case-insensitive substring match)")
        query: String,
        @McpDescription(description = "Maximum number of results to return (default 50)")
        limit: Int = 50,
        @McpDescription(description = "Whether to include action groups in results (default false)")
        includeGroups: Boolean = false,
    ): SearchActionsResult {
        currentCoroutineContext().reportToolActivity(PhpMcpBundle.message("label.searching.ide.actions", query))
        // Clamps the limit to 1..200, so 0 or a negative value becomes 1 and 500 becomes 200.
        val safeLimit = limit.coerceIn(1, 200)

        val actionManager = ActionManager.getInstance()
        // An empty prefix makes getActionIdList return every registered action ID.
        val allActionIds = actionManager.getActionIdList("")
        val lowerQuery = query.lowercase()

        val matchingActions = mutableListOf<ActionInfo>()
        for (actionId in allActionIds) {
            // Stops at the limit, so results are the first matches in the order ActionManager
            // yields IDs, not a ranked list.
            if (matchingActions.size >= safeLimit) break

            if (!includeGroups && actionManager.isGroup(actionId)) continue

            val action = actionManager.getAction(actionId) ?: continue
            // Actions without template text are skipped even when their ID matches the query.
            val name = action.templatePresentation.text ?: continue
            val description = action.templatePresentation.description ?: ""

            // An empty query matches every action, since an empty string is contained in any
            // string; query "Term" becomes "term" and matches "ActivateTerminalToolWindow".
            val matches = actionId.lowercase().contains(lowerQuery) ||
                name.lowercase().contains(lowerQuery) ||
                description.lowercase().contains(lowerQuery)

            if (matches) {
                matchingActions.add(ActionInfo(
                    actionId = actionId,
                    name = name,
                    description = description.ifEmpty { null },
                    isToggleAction = action is ToggleAction,
                ))
            }
        }

        return SearchActionsResult(
            actions = matchingActions,
            totalFound = matchingActions.size,
            queryUsed = query,
        )
    }

    @McpTool
    @McpDescription(description = """
        |Invokes an IDE action by its action ID.
        |Use this to trigger any IDE action programmatically (e.g., open a tool window, toggle a setting)
        |
        |Optionally provide file/folder context via filePaths so that actions requiring
        |a selected file, folder, or module work correctly (e.g., MarkExcludeRoot, ReformatCode, NewFile).
    """)
    suspend fun invoke_ide_action(
        @McpDescription(description = "The action ID to invoke (e.g., 'ActivateTerminalToolWindow', 'TogglePresentationMode')")
        actionId: String,
        @McpDescription(description = "Optional file/folder paths (relative to project root) to provide as context for the action")
        filePaths: List<String> = emptyList(),
    ): InvokeActionResult {
        currentCoroutineContext().reportToolActivity(PhpMcpBundle.message("label.invoking.ide.action", actionId))
        val project = currentCoroutineContext().project

        val actionManager = ActionManager.getInstance()
        // An unknown ID fails the whole tool call before any context is built.
        val action = actionManager.getAction(actionId)
            ?: mcpFail("Action not found: $actionId")

        // Decided before invocation, so the result shape does not depend on what the action does.
        val isToggle = action is ToggleAction

        val dataContextBuilder = SimpleDataContext.builder()
            .add(CommonDataKeys.PROJECT, project)

        if (filePaths.isNotEmpty()) {
            // Paths that resolve to no file are dropped silently; the refreshing lookup runs only
            // when the plain VFS lookup finds nothing.
            val virtualFiles = filePaths.mapNotNull { relativePath ->
                val nioPath = project.resolveInProject(relativePath)
                LocalFileSystem.getInstance().findFileByNioFile(nioPath)
                    ?: LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath)
            }

            // Fails only when every path is unresolved; a partial match still proceeds with the
            // files that were found.
            if (virtualFiles.isEmpty()) {
                mcpFail("None of the specified paths could be resolved to files in the project")
            }

            // Set file context
            dataContextBuilder.add(CommonDataKeys.VIRTUAL_FILE, virtualFiles.first())
            // VIRTUAL_FILE holds just the first resolved file, while the array keeps all of them
            // in input order.
            dataContextBuilder.add(CommonDataKeys.VIRTUAL_FILE_ARRAY, virtualFiles.toTypedArray())

            // Set module context of the first file
            val module = readAction {
                // Only the first file's module is used, and the index is queried inside a read
                // action.
                ProjectFileIndex.getInstance(project).getModuleForFile(virtualFiles.first())
            }
            if (module != null) {
                dataContextBuilder.add(PlatformCoreDataKeys.MODULE, module)
                dataContextBuilder.add(LangDataKeys.MODULE_CONTEXT, module)
            }

            // Set PSI context for the first file unless it is a directory
            val primaryFile = virtualFiles.first()
            // Directories get no PSI_FILE entry, because a directory has no PsiFile.
            if (!primaryFile.isDirectory) {
                val psiFile = readAction { PsiManager.getInstance(project).findFile(primaryFile) }
                if (psiFile != null) {
                    dataContextBuilder.add(CommonDataKeys.PSI_FILE, psiFile)
                }
            }

            // Set IDE_VIEW from the PsiDirectory objects of the given directories
            val psiDirs = readAction {
                // Files that are not directories are ignored here, as are directories with no
                // PsiDirectory.
                virtualFiles.filter { it.isDirectory }
                    .mapNotNull { PsiManager.getInstance(project).findDirectory(it) }
            }
            if (psiDirs.isNotEmpty()) {
                // The view gives directory-based actions such as NewFile a target folder; it is
                // added only when at least one directory resolved.
                dataContextBuilder.add(LangDataKeys.IDE_VIEW, SyntheticIdeView(psiDirs.toTypedArray()))
            }
        }

        // The built context is reused after invocation to query toggle state, so both calls see
        // the same project, files and module.
        val dataContext = dataContextBuilder.build()

        // Both the action and the state read run on the EDT.
        return withContext(Dispatchers.EDT) {
            // No input event is passed and the place is UNKNOWN, so the action sees only the data
            // context built above.
            ActionUtil.invokeAction(action, dataContext, ActionPlaces.UNKNOWN, null, null)
            if (isToggle) {
                // A fresh event over the same data context is needed because isSelected takes an
                // AnActionEvent.
                val event = AnActionEvent.createEvent(
                    dataContext,
                    null,
                    ActionPlaces.UNKNOWN,
                    ActionUiKind.NONE,
                    null
                )
                InvokeActionResult(
                    actionId = actionId,
                    isToggleAction = true,
                    newSelectedState = (action as ToggleAction).isSelected(event),
                )
            } else {
                InvokeActionResult(
                    actionId = actionId,
                    isToggleAction = false,
                )
            }
        }
    }

    /**
     * Minimal [IdeView] implementation that resolves to the given directories.
     */
    private class SyntheticIdeView(private val directories: Array<PsiDirectory>) : IdeView {
        /**
         * Returns the given array itself rather than a copy.
         */
        override fun getDirectories() = directories
        /**
         * Never shows a chooser; it picks the first directory, which exists because the view is
         * only built from a non-empty list.
         */
        override fun getOrChooseDirectory() = directories.firstOrNull()
    }
}
