package com.intellij.php.mcp.debugger

import com.intellij.mcpserver.mcpCallInfoOrNull
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.io.awaitExit
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Constants for dev server management
 */
private const val SERVER_CONNECT_TIMEOUT_MS = 1000
private const val SERVER_RETRY_DELAY_MS = 500L
/**
 * Twenty retries at 500 ms each allow about ten seconds of waiting.
 */
private const val SERVER_MAX_RETRIES = 20

/**
 * Constants for process management
 */
private const val KILL_WAIT_MS = 500L

/**
 * Default dev server port
 */
const val DEFAULT_DEV_SERVER_PORT = 8081

/**
 * Dev server host
 */
private const val DEFAULT_DEV_SERVER_HOST = "127.0.0.1"

object PhpProcessManager {
  private val logger = Logger.getInstance(PhpProcessManager::class.java)

  val pathSeparator: String
    get() = File.pathSeparator

  private suspend fun resolvePhpExecutable(): String {
    // Use the PHP interpreter configured in the MCP call's project (or the only open project) if available
    val project = currentCoroutineContext().mcpCallInfoOrNull?.project
                  ?: ProjectManager.getInstance().openProjects.singleOrNull()
    project?.let {
      val interpreter = PhpProjectConfigurationFacade.getInstance(it).interpreter
      val configuredExecutable = interpreter?.pathToPhpExecutable
      if (!configuredExecutable.isNullOrEmpty()) {
        return configuredExecutable
      }
    }

    // Directories separated by the platform path separator; the first one holding the executable
    // wins, otherwise "php" is looked up on PATH.
    val phpPaths = System.getenv("PHP_ENV_XDEBUG")
    phpPaths?.split(pathSeparator)?.forEach { path ->
      val phpExe = Path.of(path, PhpProjectConfigurationFacade.PHP_EXECUTABLE)
      if (Files.exists(phpExe)) {
        return phpExe.toAbsolutePath().toString()
      }
    }
    return "php"
  }

  private var phpProcessJob: Job? = null
  private var phpProcess: Process? = null

  // Launches a PHP process and keeps reference to it.
  // A previously launched process is terminated first.
  private fun launchPhpProcess(processBuilder: ProcessBuilder) {
    val server = XDebuggerServer.getInstance()
    if (phpProcess != null) {
      logger.debug("Destroying existing PHP process before launching new one")
      phpProcess?.destroyForcibly()
      phpProcessJob?.cancel()
    }

    // Started undispatched, so the process is started and assigned before launchPhpProcess returns,
    // and a stop that follows at once finds it.
    phpProcessJob = server.scope.launch(start = CoroutineStart.UNDISPATCHED) {
      // Nothing reads the output, so it is discarded; a full pipe would block the script.
      processBuilder.redirectErrorStream(true)
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      val env = mapOf(
        "XDEBUG_MODE" to "debug",
        "XDEBUG_CONFIG" to "client_port=${server.port} client_host=${XDebuggerServer.HOST}"
      )
      processBuilder.environment().putAll(env)

      val process = processBuilder.start()
      phpProcess = process

      val exitCode = process.awaitSafely()
      logger.debug("Process finished with exit code {}", exitCode)
    }
  }

  /**
   * Awaits the process exit code. If the coroutine gets cancelled,
   * it attempts to forcibly destroy the process.
   */
  private suspend fun Process.awaitSafely(): Int {
    try {
      return withContext(Dispatchers.IO) { awaitExit() }
    } catch (e: CancellationException) {
      if (isAlive) {
        destroyForcibly()
        awaitExit()
      }
      throw e
    }
  }

  // If the preferred port is occupied, a random available port is used.
  internal fun findAvailablePort(preferredPort: Int): Int {
    return try {
      // The socket is closed at once; only the port number is kept.
      ServerSocket(preferredPort).use { it.localPort }
    } catch (e: Exception) {
      logger.debug("Preferred port $preferredPort is busy, finding an available port")
      ServerSocket(0).use { it.localPort }  // Let the OS assign a random available port
    }
  }

  suspend fun runPhpScript(path: String) {
    val phpExecutable = resolvePhpExecutable()
    val processBuilder = ProcessBuilder(
      phpExecutable,
      "-d", "xdebug.start_with_request=yes",
      path
    )
    launchPhpProcess(processBuilder)
  }

  // Launches php dev server and returns the port number used
  suspend fun runDevServer(path: String, host: String = DEFAULT_DEV_SERVER_HOST, port: Int = DEFAULT_DEV_SERVER_PORT): Int {
    val phpExecutable = resolvePhpExecutable()
    // May differ from port, so callers must use the returned value.
    val actualPort = findAvailablePort(port)
    val processBuilder = ProcessBuilder(
      phpExecutable,
      "-d", "xdebug.start_with_request=yes",
      "-S", "$host:$actualPort",
      "-t", path
    )
    launchPhpProcess(processBuilder)
    return actualPort
  }

  // Waits for the server to accept connections, then sends a GET request
  // to the specified URL to trigger code execution
  suspend fun triggerRequest(url: String, retries: Int = SERVER_MAX_RETRIES) {
    val uri = URI(url)
    val host = uri.host
    // A URL without an explicit port uses its scheme's default port.
    val port = if (uri.port != -1) uri.port else uri.toURL().defaultPort
    withContext(Dispatchers.IO) {
      var attempt = 1
      // Worst case with 20 retries: 20 connects of up to 1 s plus 19 pauses of 0.5 s, about 29.5
      // s.
      while (attempt <= retries) {
        try {
          Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), SERVER_CONNECT_TIMEOUT_MS)
          }
          logger.debug("Server is listening on $host:$port")
          break
        } catch (e: Exception) {
          if (attempt == retries) {
            logger.error("Server not reachable at $host:$port after $retries retries: ${e.message}")
            // Leaves only the wait loop; the GET request below is still sent.
            return@withContext
          }
          delay(SERVER_RETRY_DELAY_MS.milliseconds)
        }
        attempt++
      }
    }
    // Launched in the server scope, so triggerRequest returns without waiting for the response.
    XDebuggerServer.getInstance().scope.launch(Dispatchers.IO) {
      try {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = SERVER_CONNECT_TIMEOUT_MS
        // 0 disables the read timeout, so the request stays open however long the script runs,
        // including while paused in the debugger.
        connection.readTimeout = 0
        connection.requestMethod = "GET"
        // Reading the code sends the request and blocks until headers arrive; the body is never
        // read.
        connection.responseCode
        connection.disconnect()
      } catch (e: Exception) {
        logger.debug("HTTP request to $url failed : ${e.message}")
      }
    }
    logger.debug("Triggered request to ", url)
  }

  // Stops the currently running PHP process if it exists
  // and cancels the associated coroutine job.
  // Also sets variables to null.
  suspend fun stopProcess() {
    logger.debug("Stopping PHP process")
    val process = phpProcess ?: return
    process.destroyForcibly()
    // Wait briefly for the process to exit.
    withTimeout(KILL_WAIT_MS.milliseconds) {
      withContext(Dispatchers.IO) {
        process.awaitExit()
      }
    }
    phpProcessJob?.cancel()
    phpProcess = null
    phpProcessJob = null
  }
}
