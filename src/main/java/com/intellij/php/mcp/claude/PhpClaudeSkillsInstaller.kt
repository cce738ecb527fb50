/*
 * Checks whether the `claude` command-line tool is set up and whether a fixed plugin is installed,
 * and installs that plugin through the same tool, with one service per project. evaluateState
 * decides the state. A config file in the user's home must exist, and then the output of `claude
 * plugin list` chooses between INSTALLED and ELIGIBLE. install checks that state again while
 * holding a mutex, then runs the marketplace-add and plugin-install commands in order. Every call
 * to the tool goes through runClaudeCommand. An ExecutionException from that call becomes either
 * the ERROR state or a failed InstallResult.
 */
package com.intellij.php.mcp.claude

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.php.mcp.PhpMcpBundle
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Timeout for each single command, 30 seconds, so one install may wait up to twice that.
 */
private const val TIMEOUT_MS = 30000

private const val MARKETPLACE_NAME = "jetbrains/phpstorm-claude-marketplace"

private const val PLUGIN_NAME = "phpstorm-plugin@phpstorm-marketplace"

/**
 * Manages installation and state detection for PHPStorm Claude Skills plugin.
 * Provides actions to install the phpstorm-plugin from jetbrains/phpstorm-claude-marketplace.
 */
@Service(Service.Level.PROJECT)
internal class PhpClaudeSkillsInstaller(private val project: Project) {

    /**
     * Makes concurrent install calls run one at a time, so two of them cannot both see ELIGIBLE
     * and run the commands twice; evaluateState alone takes no lock.
     */
    private val installMutex = Mutex()

    enum class InstallState(val messageKey: String) {
        INSTALLED("phpstorm.mcp.state.installed"),
        ELIGIBLE("phpstorm.mcp.state.eligible"),
        INELIGIBLE_CLAUDE_NOT_FOUND("phpstorm.mcp.state.ineligible.claude.not.found"),
        ERROR("phpstorm.mcp.state.error");

        val message: String
            get() = PhpMcpBundle.message(messageKey)
    }

    suspend fun evaluateState(): InstallState {
        try {
            // In unit test mode detection is skipped and isPluginInstalled returns false, so tests
            // always get ELIGIBLE.
            if (!application.isUnitTestMode) {
                if (!isClaudeCodeDetected()) {
                    return InstallState.INELIGIBLE_CLAUDE_NOT_FOUND
                }
            }

            if (isPluginInstalled()) {
                return InstallState.INSTALLED
            }

            return InstallState.ELIGIBLE
        } catch (e: ExecutionException) {
            thisLogger().warn("Failed to evaluate state", e)
            return InstallState.ERROR
        }
    }

    /**
     * The early return below leaves the inline withLock block, and the mutex is released.
     */
    suspend fun install(): InstallResult = installMutex.withLock {
        val state = evaluateState()
        if (state != InstallState.ELIGIBLE) {
            return InstallResult(false, PhpMcpBundle.message("phpstorm.mcp.install.cannot.install", state.message))
        }

        return withContext(Dispatchers.IO) {
            try {
                val addMarketplaceResult = runClaudeCommand(
                    arrayOf("plugin", "marketplace", "add", MARKETPLACE_NAME)
                )

                if (addMarketplaceResult.exitCode != 0) {
                    // Uses stderr first and falls back to stdout only when stderr is empty.
                    val errorMsg = addMarketplaceResult.stderr.ifEmpty { addMarketplaceResult.stdout }
                    // Check if marketplace already exists - that's okay
                    if (!errorMsg.contains("already installed", ignoreCase = true)) {
                        return@withContext InstallResult(false, PhpMcpBundle.message("phpstorm.mcp.install.failed", "Failed to add marketplace: $errorMsg"), errorMsg)
                    }
                }

                // Install the plugin from the marketplace
                val installPluginResult = runClaudeCommand(
                    arrayOf("plugin", "install", PLUGIN_NAME)
                )

                // No "already installed" output is tolerated here, since the state check has just
                // reported the plugin missing.
                if (installPluginResult.exitCode != 0) {
                    val errorMsg = installPluginResult.stderr.ifEmpty { installPluginResult.stdout }
                    return@withContext InstallResult(false, PhpMcpBundle.message("phpstorm.mcp.install.failed", "Failed to install plugin: $errorMsg"), errorMsg)
                }

                InstallResult(true, PhpMcpBundle.message("phpstorm.mcp.install.success"))
            } catch (e: ExecutionException) {
                thisLogger().warn("Installation failed", e)
                // e.toString() keeps the exception class in the detail, while the message shown to
                // the user falls back to a fixed text.
                InstallResult(false, PhpMcpBundle.message("phpstorm.mcp.install.failed", e.message ?: "Unknown error"), e.toString())
            }
        }
    }

    private fun isClaudeCodeDetected(): Boolean {
        // Only the presence of the config file is checked, not whether the executable can be
        // found, so an ELIGIBLE state can still end in an ExecutionException.
        val configPath = Paths.get(OSAgnosticPathUtil.expandUserHome("~/.claude.json"))
        return Files.exists(configPath) && Files.isRegularFile(configPath)
    }

    private suspend fun isPluginInstalled(): Boolean {
        if (application.isUnitTestMode) {
            return false
        }
        val result = runClaudeCommand(arrayOf("plugin", "list"))
        // Plain substring match on the full plugin name within the listing.
        return result.exitCode == 0 && result.stdout.contains(PLUGIN_NAME)
    }

    private suspend fun runClaudeCommand(args: Array<String>): ExecResult = withContext(Dispatchers.IO) {
        // The CONSOLE parent environment lets the bare name `claude` be resolved through that
        // environment's PATH; the working directory is null when the project has no base path.
        val commandLine = GeneralCommandLine()
            .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
            .withExePath("claude")
            .withParameters(*args)
            .withWorkingDirectory(project.basePath?.let { Paths.get(it) })

        val output = ExecUtil.execAndGetOutput(commandLine, TIMEOUT_MS)

        ExecResult(output.exitCode, output.stdout, output.stderr)
    }

    private data class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)

    /**
     * error holds raw output or exception text and stays null on success and on the not-eligible
     * path.
     */
    data class InstallResult(val success: Boolean, val message: String, val error: String? = null)

    companion object {
        fun getInstance(project: Project): PhpClaudeSkillsInstaller {
            return project.getService(PhpClaudeSkillsInstaller::class.java)
        }
    }
}
