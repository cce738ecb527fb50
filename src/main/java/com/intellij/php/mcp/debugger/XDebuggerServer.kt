/*
 * Runs an application-level TCP listener for the debug engine. Each incoming DBGp frame becomes a
 * string in a shared queue, and commands are written null-terminated to the most recently
 * connected client. startServer must complete its bind before a client can connect. handleClient
 * then reads frames and swaps in the write channel, and callers exchange messages through receive
 * and send. Port, write channel and server job are plain mutable fields shared by these methods.
 */
package com.intellij.php.mcp.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * TCP server for Xdebug DBGP (Debug Protocol).
 *
 * Xdebug uses its own protocol with null-byte message delimiters.
 *
 * Port can be configured via environment variables:
 *   XDEBUG_HOST (default 127.0.0.1)
 *   XDEBUG_PORT (default 9004)
 */
@Service(Service.Level.APP)
class XDebuggerServer(
    val scope: CoroutineScope,
) {
    /**
     * A missing or non-numeric XDEBUG_PORT falls back to 9004.
     */
    private val preferredPort: Int = System.getenv("XDEBUG_PORT")?.toIntOrNull() ?: 9004
    /**
     * After startServer this is the bound port, which differs from preferredPort when that one is
     * busy; PhpProcessManager passes it to PHP as client_port.
     */
    var port: Int = preferredPort
        private set
    private var serverJob: Job? = null
    private var sendChannel: ByteWriteChannel? = null
    /**
     * Rendezvous channel shared by all clients: a reader loop suspends in send until someone calls
     * receive.
     */
    private val queue = Channel<String>()

    companion object {
        @Suppress("NonConstantEnvVarName")
        val HOST: String = System.getenv("XDEBUG_HOST") ?: "127.0.0.1"

        private val logger = Logger.getInstance(XDebuggerServer::class.java)

        @JvmStatic
        fun getInstance(): XDebuggerServer {
            val application = ApplicationManager.getApplication()
            val service = application.getService(XDebuggerServer::class.java)
            if (service != null) return service

            val selfClassLoader = XDebuggerServer::class.java.classLoader
            val clientId = ClientId.currentOrNull

            throw RuntimeException(
                "Cannot find service ${XDebuggerServer::class.java.name} " +
                        "(classloader=$selfClassLoader, client=$clientId)"
            )
        }
    }

    suspend fun receive(): String = queue.receive()

    /**
     * Takes every message already offered without suspending; with a rendezvous queue that means
     * only readers currently waiting in send.
     */
    fun tryDrainStaleMessages() {
        while (queue.tryReceive().isSuccess) {
            // drain
        }
    }

    /**
     * Null when never started or after stop, so callers compare with true.
     */
    fun isActive() = serverJob?.isActive

    fun stop() {
        serverJob?.cancel()
        serverJob = null
        sendChannel = null
    }

    suspend fun startServer() {
        // A running server is reused with its port; a finished or failed job allows a new bind.
        if (isActive() == true) {
            logger.debug("XDebug server already running on $HOST:$port")
            return
        }

        // Completed once the socket is bound, or failed with the bind error, so startServer
        // returns only after the listener is ready.
        val bound = CompletableDeferred<Unit>()

        serverJob = scope.launch(Dispatchers.IO) {
            try {
                SelectorManager(Dispatchers.IO).use { selectorManager ->
                    port = PhpProcessManager.findAvailablePort(preferredPort)
                    aSocket(selectorManager).tcp().bind(HOST, port).use { serverSocket ->
                        logger.debug("XDebug server started on $HOST:$port")
                        bound.complete(Unit)

                        while (true) {
                            val socket = serverSocket.accept()
                            logger.debug("XDebug client connected: ", socket.remoteAddress)
                            // Each client runs in its own child coroutine so accepting continues.
                            launch {
                                handleClient(socket)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation from stop is only logged; other errors also fail bound, which has
                // no effect once the bind already succeeded.
                if (e is CancellationException) {
                    logger.debug("XDebug server stopped on $HOST:$port")
                } else {
                    logger.error("Failed to start XDebug server on $HOST:$port: ${e.message}")
                    bound.completeExceptionally(e)
                }
            }
        }

        // Waits at most 500 ms; a bind error is rethrown here, and a slower bind times out while
        // the job keeps going.
        withTimeout(500.milliseconds) {
            bound.await()
        }
    }

    /**
     * Sends a DBGp command to the connected Xdebug client.
     * @throws IllegalStateException if no client is connected
     */
    suspend fun send(cmd: String) {
        // Read once so the null check and the write use the same channel if a new client replaces
        // the field.
        val channel = this.sendChannel
        if (channel == null) {
            logger.error("Cannot send command, no active XDebug connection: $cmd")
            throw IllegalStateException("Not connected to XDebug")
        }
        // DBGp commands are null-byte terminated
        channel.writeFully("$cmd\u0000".toByteArray())
        // The channel is opened without autoFlush, so nothing reaches the engine before this
        // flush.
        channel.flush()
    }

    private suspend fun handleClient(socket: Socket) {
        // The previous client's write channel is closed so commands go only to the newest
        // connection; its read loop keeps running.
        this.sendChannel?.flushAndClose()
        val readChannel: ByteReadChannel = socket.openReadChannel()
        this.sendChannel = socket.openWriteChannel(autoFlush = false)
        socket.use {
            try {
                while (!socket.isClosed) {
                    // DBGp protocol: <length>\0<xml_data>\0
                    // Read bytes until we hit null byte (ASCII 0)
                    val lengthStr = buildString {
                        // For the frame '4', NUL, '<a/>', NUL, this yields lengthStr '4', then
                        // four payload bytes are read and the trailing NUL consumed.
                        while (true) {
                            // Masked to 0..255 so each byte maps to one char; length digits are
                            // ASCII.
                            val byte = readChannel.readByte().toInt() and 0xFF
                            if (byte == 0) break
                            append(byte.toChar())
                        }
                    }

                    val length = lengthStr.toIntOrNull()
                    // An invalid prefix is skipped without consuming any payload, so the next
                    // bytes are read as a new length field.
                    if (length == null || length < 0) {
                        logger.error("DBGp: invalid length prefix: '$lengthStr'")
                        continue
                    }

                    // DBGp counts bytes, not characters, so exactly length bytes are read before
                    // decoding.
                    val xmlBytes = readMessageBytes(readChannel, length)
                    val message = xmlBytes.decodeToString()

                    // trailing null byte
                    readChannel.readByte()

                    logger.debug("DBGp message received (${message.length} bytes)", message.length)
                    logger.debug("DBGp message: ", message)

                    // Suspends until a receiver takes the message, so the next frame is read only
                    // afterwards.
                    queue.send(message)
                }
            } catch (exc: Exception) {
                // A read failure, including the engine closing the socket, ends the loop, and use
                // then closes the socket.
                logger.debug("XDebug client disconnected: ", exc.message)
            }
        }
    }

    private suspend fun readMessageBytes(readChannel: ByteReadChannel, length: Int): ByteArray {
        // A zero length returns an empty array; 20000 reads 8192, 8192, then a fresh 3616-byte
        // array.
        val chunkSize = minOf(length, 8192)
        val out = ByteArrayOutputStream(chunkSize)
        val chunk = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val n = minOf(remaining, chunk.size)
            // Only a short final chunk allocates, because readFully fills the whole array given.
            val part = if (n == chunk.size) chunk else ByteArray(n)
            readChannel.readFully(part)
            out.write(part, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }
}
