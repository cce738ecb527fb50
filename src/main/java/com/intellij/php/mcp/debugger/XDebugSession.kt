package com.intellij.php.mcp.debugger

import com.intellij.openapi.diagnostic.Logger
import java.net.URLDecoder
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

internal val logger = Logger.getInstance(XDebugSession::class.java)

private val FILENAME_REGEX: Regex = Regex("""filename="file://([^"]+)"""")
private val LINENO_REGEX: Regex = Regex("""lineno="(\d+)"""")
private val WHERE_REGEX: Regex = Regex("""where="([^"]+)"""")
private val TRANSACTION_ID_REGEX: Regex = Regex(""" -i (\d+)""")

/**
 * First match of each attribute wins; a missing one becomes null. The file path is decoded from
 * its URI form.
 */
fun parseStackLocation(xml: String): StackFrame =
    StackFrame(
        FILENAME_REGEX.find(xml)?.groupValues?.get(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) },
        LINENO_REGEX.find(xml)?.groupValues?.get(1)?.toIntOrNull(),
        WHERE_REGEX.find(xml)?.groupValues?.get(1)
    )

/**
 * High-level XDebug DBGP protocol helper.
 * Builds commands, parses responses, and exposes debugging operations
 * as suspend functions.
 */
class XDebugSession {
    private val timeOut = 10.toDuration(DurationUnit.SECONDS)

    var hasActiveConnection: Boolean = false
        private set

    private val transactionCounter = AtomicLong(0)

    // Each command is answered by the message carrying its transaction id, so commands must go out
    // one at a time; a late answer to an earlier, timed-out command is skipped. A missing reply
    // within the timeout raises XDebugException naming the command.
    private suspend fun sendRaw(cmd: String): String {
        XDebuggerServer.getInstance().send(cmd)
        logger.debug("Sent command: ", cmd)
        val transactionId = TRANSACTION_ID_REGEX.find(cmd)?.groupValues?.get(1)
        return withTimeoutOrNull(timeOut) {
            var received = XDebuggerServer.getInstance().receive()
            while (!received.contains("transaction_id=\"$transactionId\"")) received = XDebuggerServer.getInstance().receive()
            received
        } ?: throw XDebugException("Timed out waiting for XDebug response to: $cmd")
    }

    // The transaction id always follows the command name, then any extra arguments. With the
    // counter at 4, send("context_get", "-d 0") sends "context_get -i 5 -d 0".
    private suspend fun send(command: String, extraArgs: String = ""): String {
        val args = if (extraArgs.isNotEmpty()) " $extraArgs" else ""
        return sendRaw("$command -i ${getTransactionId()}$args")
    }

    private suspend fun sendWithBreakCheck(command: String): String {
        requireBreakStatus(command)
        return send(command)
    }

    // Ids start at 1 and never repeat within this session object, including ids used by the status
    // checks.
    private fun getTransactionId(): String {
        return transactionCounter.incrementAndGet().toString()
    }

    private fun resolveFileUri(filePath: String, projectPath: String): String {
        val file = Paths.get(filePath)
        val absolute = if (file.isAbsolute) file else Paths.get(projectPath, filePath)
        // Encoded, so that a path with a space stays one argument.
        return absolute.toUri().toString()
    }

    suspend fun init(): String {
        // Messages left from an earlier connection are skipped, so the next init packet starts the
        // session. Draining them first could also drop the init of the connection just made.
        logger.debug("Waiting for XDebug init message...")
        val message = withTimeoutOrNull(timeOut) {
            var received = XDebuggerServer.getInstance().receive()
            while (!received.contains("<init ")) received = XDebuggerServer.getInstance().receive()
            received
        } ?: throw XDebugException(
            "Timed out waiting for XDebug connection after $timeOut. " +
                "Make sure XDebug is properly configured and the PHP process is running."
        )
        // The flag is set only once an init message has arrived.
        hasActiveConnection = true
        logger.debug("Received init message: ", message)
        return message
    }

    private fun buildBreakpointCommand(line: Int, file: String?, projectPath: String): String {
        // With no file, the project path itself is used as the file URI.
        val fileUri = if (file != null) {
            resolveFileUri(file, projectPath)
        } else {
            Paths.get(projectPath).toUri().toString()
        }
        return "breakpoint_set -i ${getTransactionId()} -t line -f $fileUri -n $line"
    }

    /**
     * Applies breakpoints without modifying the stored list.
     * Used when restoring breakpoints to a new connection.
     */
    suspend fun applyBreakpoints(breakpoints: List<Breakpoint>, projectPath: String) {
        // One round-trip per breakpoint; a timeout aborts the breakpoints still left.
        for (bp in breakpoints) {
            sendRaw(buildBreakpointCommand(bp.line, bp.file, projectPath))
        }
        logger.debug("Applied ${breakpoints.size} stored breakpoint(s) to new connection")
    }

    /**
     * Sends a new breakpoint to XDebug via DBGP.
     */
    suspend fun sendBreakpoint(line: Int, file: String?, projectPath: String): String {
        return sendRaw(buildBreakpointCommand(line, file, projectPath))
    }

    suspend fun status(): String {
        return send("status")
    }

    private fun parseStatus(response: String): XDebugSessionStatus {
        // A response without a status attribute is parsed as "unknown".
        val statusStr = XDebugSessionStatus.STATUS_REGEX.find(response)?.groupValues?.get(1) ?: "unknown"
        return XDebugSessionStatus.fromDbgp(statusStr)
    }

    // Costs an extra status round-trip before the guarded command.
    private suspend fun requireBreakStatus(action: String) {
        val statusResponse = status()
        logger.debug("Current session status: ", statusResponse)
        val current = parseStatus(statusResponse)
        if (current != XDebugSessionStatus.BREAK) {
            throw XDebugException(
                "Cannot $action: session is in '$current' state (not at a breakpoint)"
            )
        }
    }

    suspend fun run(): RunResult {
        val response = send("run")
        val status = parseStatus(response)
        logger.debug("Run completed with status: ", status)
        // STOPPING means the script ended, so the connection is no longer treated as active. The
        // engine holds the script in that state until told to go on, so it is detached.
        if (status == XDebugSessionStatus.STOPPING) {
            send("detach")
            hasActiveConnection = false
            logger.debug("Script finished, connection closed")
        }
        return RunResult(status, response)
    }

    suspend fun stop(): String {
        logger.debug("Stopping debug session")
        // The flag is cleared even if the command fails or times out.
        return try {
            send("stop")
        } finally {
            hasActiveConnection = false
        }
    }

    suspend fun detach(): String {
        logger.debug("Detaching from debug session")
        return try {
            send("detach")
        } finally {
            hasActiveConnection = false
        }
    }

    suspend fun breakCommand(): String {
        return send("break")
    }

    suspend fun stepInto(): String {
        return sendWithBreakCheck("step_into")
    }

    suspend fun stepOver(): String {
        return sendWithBreakCheck("step_over")
    }

    suspend fun stepOut(): String {
        return sendWithBreakCheck("step_out")
    }

    suspend fun getStack(): String {
        return sendWithBreakCheck("stack_get")
    }

    suspend fun getContext(stackDepth: Int = 0): String {
        requireBreakStatus("context_get")
        return send("context_get", "-d $stackDepth")
    }

    suspend fun eval(expression: String): String {
        requireBreakStatus("eval")
        // The expression is sent as Base64 after "--" ("1+1" becomes "MSsx").
        val encoded = Base64.getEncoder().encodeToString(expression.toByteArray())
        return send("eval", "-- $encoded")
    }

    suspend fun propertyGet(name: String, stackDepth: Int = 0): String {
        requireBreakStatus("property_get")
        return send("property_get", "-n $name -d $stackDepth")
    }

    suspend fun propertySet(name: String, value: String): String {
        requireBreakStatus("property_set")
        val encoded = Base64.getEncoder().encodeToString(value.toByteArray())
        return send("property_set", "-n $name -- $encoded")
    }

    suspend fun breakpointList(): String {
        return send("breakpoint_list")
    }

    suspend fun breakpointRemove(breakpointId: String): String {
        return send("breakpoint_remove", "-d $breakpointId")
    }
}
