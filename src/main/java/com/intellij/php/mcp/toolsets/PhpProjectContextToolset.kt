/*
 * Exposes two MCP tools that describe a PHP project from state the IDE already holds: the
 * installed Composer packages and the PHP configuration. Each tool reports an activity label,
 * takes the project from its coroutine context, and then reads IDE models only inside a read
 * action. It maps what it reads into serializable data classes that carry plain strings, lists and
 * flags back to the client. The dependency tool sorts by name before it filters, so filtered
 * output keeps alphabetical order. No state is shared between calls.
 */
package com.intellij.php.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.openapi.application.readAction
import com.intellij.php.mcp.PhpMcpBundle
import com.intellij.util.PatternUtil
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.Serializable

/**
 * Has no fields, so every call works only from the project found in its own coroutine context.
 */
class PhpProjectContextToolset : McpToolset {

  @McpTool
  @McpDescription(
    """
    |Returns all Composer packages installed in the project with their exact versions.
    |
    |Reads from the already-indexed composer.lock data — no disk I/O or network calls.
    |In monorepo setups, packages from all composer.json sub-projects are included.
    |
    |Use this to determine which libraries and versions are available before generating code.
    """
  )
  suspend fun get_composer_dependencies(
    @McpDescription("Glob pattern to filter packages by name (e.g. \"laravel/*\", \"*phpunit*\", \"symfony/console\"). Case-insensitive. Omit to return all packages.")
    nameFilter: String? = null,
  ): ComposerDependenciesResult {
    // The label is reported before any lookup, so the client sees activity even while the read
    // action waits for the lock.
    coroutineContext.reportToolActivity(PhpMcpBundle.message("label.loading.composer.dependencies"))

    val project = coroutineContext.project

    // Package names and versions go into ComposerPackage objects while the read lock is held, so
    // the filtering below runs outside the lock on plain data.
    val packages = readAction {
      ComposerInstalledPackagesService.getAllInstalledPackages(project)
        .map { ComposerPackage(name = it.name(), version = it.version()) }
        .sortedBy { it.name }
    }

    val filteredPackages = if (nameFilter != null) {
      val pattern = PatternUtil.fromMask(nameFilter, Pattern.CASE_INSENSITIVE)
      packages.filter { pattern.matcher(it.name).matches() }
    }
    else {
      packages
    }

    // packageCount is the size of the filtered list, so a filter that keeps 3 of 40 packages gives
    // 3.
    return ComposerDependenciesResult(
      packages = filteredPackages,
      packageCount = filteredPackages.size,
    )
  }

  /**
   * Result type of get_composer_dependencies; its fields are serialized for the MCP client.
   */
  @Serializable
  data class ComposerDependenciesResult(
    @property:McpDescription("List of installed Composer packages with versions")
    val packages: List<ComposerPackage>,

    @property:McpDescription("Total number of installed packages")
    val packageCount: Int,
  )

  /**
   * One installed package, holding the name and version strings taken from the service's package
   * entry.
   */
  @Serializable
  data class ComposerPackage(
    @property:McpDescription("Package name (e.g. \"laravel/framework\")")
    val name: String,

    @property:McpDescription("Installed version (e.g. \"v11.0.0\")")
    val version: String,
  )

  @McpTool
  @McpDescription(
    """
    |Returns the PHP project configuration as seen by PhpStorm.
    |
    |Includes: configured PHP language level, interpreter details (name, path, local/remote),
    |and PHP runtime information (exact version, loaded extensions, php.ini path, debuggers).
    |
    |This data comes from IDE settings and cached interpreter metadata — no disk I/O or network calls.
    |Use this to understand the project's PHP environment before generating or analyzing code.
    |
    |The language level may differ from the system PHP version (e.g. project targets 8.1 while system runs 8.3).
    |For remote interpreters (Docker/SSH), this is the only way to get PHP info.
    """
  )
  suspend fun get_php_project_config(): PhpProjectConfigResult {
    coroutineContext.reportToolActivity(PhpMcpBundle.message("label.loading.php.project.configuration"))

    val project = coroutineContext.project

    /**
     * Language level, interpreter and runtime info are read in one read action, so they come from
     * the same settings state.
     */
    return readAction {
      val facade = PhpProjectConfigurationFacade.getInstance(project)

      // The facade's language level is reported as its version string, which can differ from the
      // interpreter's actual PHP version.
      val languageLevel = facade.getLanguageLevel().versionString

      val interpreter = facade.getInterpreter()
      // When no interpreter is configured, the interpreter field is null and the rest of the
      // result is still built.
      val interpreterInfo = interpreter?.let {
        InterpreterInfo(
          name = it.name,
          homePath = it.homePath,
          phpExecutablePath = it.pathToPhpExecutable,
          isRemote = it.isRemote,
          isProjectLevel = it.isProjectLevel,
          debuggerId = it.debuggerId,
        )
      }

      val phpInfo = facade.getPhpInfo()
      // Runtime info is checked for null separately from the interpreter, so a result can have an
      // interpreter with phpRuntime null. Extensions are sorted to give a stable order.
      val runtimeInfo = phpInfo?.let {
        PhpRuntimeInfo(
          version = it.version,
          shortVersion = it.shortVersion,
          loadedExtensions = it.loadedExtensions.sorted(),
          configurationFile = it.configurationFile,
          additionalIniFiles = it.additionalPhpIni,
          debuggers = it.debuggers.map { dbg ->
            DebuggerInfo(name = dbg.getDebugger(), version = dbg.getDebuggerVersion())
          },
        )
      }

      PhpProjectConfigResult(
        languageLevel = languageLevel,
        interpreter = interpreterInfo,
        phpRuntime = runtimeInfo,
      )
    }
  }

  /**
   * Result type of get_php_project_config; only languageLevel is always present.
   */
  @Serializable
  data class PhpProjectConfigResult(
    @property:McpDescription("Configured PHP language level (e.g. \"8.2\")")
    val languageLevel: String,

    @property:McpDescription("PHP interpreter configuration, or null if no interpreter is configured")
    val interpreter: InterpreterInfo?,

    @property:McpDescription("PHP runtime information from the configured interpreter, or null if unavailable")
    val phpRuntime: PhpRuntimeInfo?,
  )

  /**
   * Interpreter settings copied as scalar values, with nullable paths and debugger id passed
   * through unchanged.
   */
  @Serializable
  data class InterpreterInfo(
    @property:McpDescription("Interpreter display name")
    val name: String,

    @property:McpDescription("Path to the PHP home directory")
    val homePath: String?,

    @property:McpDescription("Full path to the PHP executable")
    val phpExecutablePath: String?,

    @property:McpDescription("Whether the interpreter runs on a remote host (Docker, SSH, WSL, Vagrant)")
    val isRemote: Boolean,

    @property:McpDescription("Whether this is a project-level (vs application-level) interpreter")
    val isProjectLevel: Boolean,

    @property:McpDescription("Configured debugger (e.g. \"Xdebug\", \"Zend Debugger\")")
    val debuggerId: String?,
  )

  /**
   * Runtime details from the interpreter's PHP info; loadedExtensions arrives already sorted from
   * get_php_project_config.
   */
  @Serializable
  data class PhpRuntimeInfo(
    @property:McpDescription("Full PHP version string (e.g. \"8.2.0-dev\")")
    val version: String,

    @property:McpDescription("Short PHP version (e.g. \"8.2.0\")")
    val shortVersion: String,

    @property:McpDescription("Loaded PHP extensions, sorted alphabetically (e.g. [\"curl\", \"mbstring\", \"pdo\"])")
    val loadedExtensions: List<String>,

    @property:McpDescription("Path to the main php.ini configuration file")
    val configurationFile: String,

    @property:McpDescription("Additional INI files scanned, or empty string if none")
    val additionalIniFiles: String,

    @property:McpDescription("Debuggers detected in the PHP runtime")
    val debuggers: List<DebuggerInfo>,
  )

  /**
   * One debugger entry built from the runtime's debugger name and its possibly null version.
   */
  @Serializable
  data class DebuggerInfo(
    @property:McpDescription("Debugger name (e.g. \"xdebug\")")
    val name: String,

    @property:McpDescription("Debugger version, or null if not detected")
    val version: String?,
  )
}
