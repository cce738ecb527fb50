/*
 * Keeps the breakpoint list across debugger connections and holds the current session. Starting a
 * session starts the listening server, waits for the engine's init packet, then replays the stored
 * breakpoints. Setting a breakpoint always stores it and sends it at once only while a connection
 * is live.
 */
package com.intellij.php.mcp.debugger

import com.intellij.openapi.diagnostic.Logger

object XDebugSessionManager {
    private val logger = Logger.getInstance(XDebugSessionManager::class.java)
    var projectPath: String? = null
    private val breakpoints = mutableListOf<Breakpoint>()
    private var currentSession: XDebugSession? = null

    /**
     * Throws unless a session exists and its connection is still marked active, which is no longer
     * true after run reaches STOPPING, stop or detach.
     */
    fun session(): XDebugSession =
        if(currentSession != null && currentSession!!.hasActiveConnection) {
            currentSession!!
        } else {
            throw XDebugException("No active debug session. Use xdebug_request or xdebug_single_file first.")
        }

    suspend fun startSessionAndApplyBreakPoints(): String {
        val server = XDebuggerServer.getInstance()
        server.startServer()

        val newSession = XDebugSession()
        val init = newSession.init()
        val path = projectPath
        if (path != null) {
            // Breakpoints are replayed only when projectPath is set; otherwise they stay stored
            // for a later session.
            if (breakpoints.isNotEmpty()) {
                newSession.applyBreakpoints(breakpoints, path)
            }
        }
        currentSession = newSession
        return init
    }

    suspend fun setBreakpoint(line: Int, file: String? = null): String {
        val breakpoint = Breakpoint(line, file)

        if (!breakpoints.contains(breakpoint)) {
            breakpoints.add(breakpoint)
            logger.debug("Stored breakpoint: line {} in {}", line, file ?: "project path")
        }

        val sess = currentSession
        if (sess != null && sess.hasActiveConnection) {
            return sess.sendBreakpoint(line, file, projectPath ?: throw IllegalStateException("No project path set"))
        }

        return "Breakpoint stored (will be applied on next debug session)"
    }
}
