/*
 * Exposes a PHP Xdebug debugger as MCP tools that an assistant calls in sequence. An entry point
 * records the project path, starts the Xdebug listener and launches PHP, either one script or the
 * built-in dev server, and later HTTP requests go to that server. After that, the stepping,
 * inspection, evaluation and breakpoint tools all act on the session returned by
 * XDebugSessionManager.session(), which is state shared across tool calls. Every tool body runs
 * inside debugAction, so an XDebugException becomes an MCP failure carrying its message instead of
 * escaping the tool.
 */
package com.intellij.php.mcp.debugger

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail

@Suppress("KotlinUnreachableCode")
class PhpDebuggerToolset : McpToolset {

  /**
   * Shared wrapper for every tool. It returns the block's string unchanged, and turns an
   * XDebugException into mcpFail with the exception's message, or "Unknown error" when that
   * message is null. Any other exception type propagates as is. The catch branch needs no return
   * after mcpFail, so mcpFail must have the Nothing type and end the call by throwing.
   */
  private suspend fun debugAction(block: suspend () -> String): String {
    try {
      return block()
    } catch (e: XDebugException) {
      mcpFail(e.message ?: "Unknown error")
    }
  }

  // =================== Entry Points ===================

  @McpTool
  @McpDescription(
    """Starts an xdebug session for a single PHP script.
      |Please analyze the response and give the user result in plain text.""",
  )
  /**
   * Single-script mode. The listener is started before runPhpScript launches the script, so Xdebug
   * in that process has a listener to connect to. The session is then opened and the recorded
   * breakpoints are applied. The tool returns whatever string startSessionAndApplyBreakPoints
   * produces.
   */
  suspend fun xdebug_single_file(
    @McpDescription(description = "Absolute path to the PHP script to debug") path: String,
  ): String = debugAction {
    XDebugSessionManager.projectPath = path
    XDebuggerServer.getInstance().startServer()
    PhpProcessManager.runPhpScript(path)
    XDebugSessionManager.startSessionAndApplyBreakPoints()
  }

  @McpTool
  @McpDescription(
    """Starts PHP's built-in dev server and the XDebug listener.
      |After calling this, use xdebug_set_breakpoint to set breakpoints,
      |then xdebug_request to debug a specific URL.""",
  )
  /**
   * Only prepares the environment and opens no debug session. Sessions are created later, one per
   * xdebug_request.
   */
  suspend fun xdebug_start_server(
    @McpDescription(description = "Absolute path to the PHP project root directory") projectRoot: String,
    @McpDescription(description = "Host to bind the dev server to (default: localhost)") host: String = "127.0.0.1",
    @McpDescription(description = "Port for the dev server (default: 8081)") port: Int = DEFAULT_DEV_SERVER_PORT,
  ): String = debugAction {
    XDebugSessionManager.projectPath = projectRoot
    val server = XDebuggerServer.getInstance()
    server.startServer()
    val actualPort = PhpProcessManager.runDevServer(projectRoot, host, port)
    "Dev server started on http://${host}:${actualPort}\n" +
    "XDebug listener ready on ${XDebuggerServer.HOST}:${server.port}\n" +
    "Set breakpoints with xdebug_set_breakpoint, then use xdebug_request to debug a URL."
  }

  @McpTool
  @McpDescription(
    """Makes an HTTP request to the dev server and starts debugging it.
      |Automatically establishes the debug connection and applies all breakpoints.
      |Returns the debugger state: if a breakpoint was hit, the session is paused
      |and you can inspect with xdebug_stack, xdebug_context, or step with
      |xdebug_step_over/xdebug_step_into. If no breakpoint was hit,
      |the script ran to completion.""",
  )
  /**
   * Sends the request first, then opens the session and applies breakpoints, then runs until a
   * breakpoint or the end of the script. The outcome is summarised from result.status.
   */
  suspend fun xdebug_request(
    @McpDescription(description = "Full URL to request, e.g. http://127.0.0.1:8081/add?a=3&b=5") url: String,
  ): String = debugAction {
    PhpProcessManager.triggerRequest(url)
    XDebugSessionManager.startSessionAndApplyBreakPoints()
    val result = XDebugSessionManager.session().run()
    when (result.status) {
      XDebugSessionStatus.BREAK -> {
        // The stack is fetched only in the BREAK case, because that is the only status that
        // reports a location.
        val stack = XDebugSessionManager.session().getStack()
        val frame = parseStackLocation(stack)
        val location = if (frame.file != null && frame.line != null) "${frame.file}:${frame.line}" else "unknown location"
        "Paused at breakpoint in $location\nUse xdebug_stack, xdebug_context to inspect, or xdebug_step_over/xdebug_step_into to continue."
      }
      // STOPPING is read as a normal finish. Any other status falls through to the raw XML reply
      // so nothing is hidden.
      XDebugSessionStatus.STOPPING -> "Script completed without hitting a breakpoint."
      else -> "Request to $url finished with status: ${result.status}\n${result.rawXml}"
    }
  }

  @McpTool
  @McpDescription(
    """Stops the PHP dev server and the XDebug listener.
      |Use this when you are completely done debugging.""",
  )
  /**
   * The PHP process is stopped before the listener.
   */
  suspend fun xdebug_stop_server(): String = debugAction {
    PhpProcessManager.stopProcess()
    XDebuggerServer.getInstance().stop()
    "Dev server and XDebug listener stopped."
  }

  // =================== Breakpoints ===================

  @McpTool
  @McpDescription(
    """Sets a line breakpoint. Can be called before or during a debug session.
      |Breakpoints persist across requests — they are automatically re-applied
      |on each new xdebug_request call.""",
  )
  suspend fun xdebug_set_breakpoint(
    @McpDescription(description = "Line number to set breakpoint on") line: Int,
    @McpDescription(description = "File path (absolute or relative to project root). Optional for single-script mode.") file: String? = null,
  ): String = debugAction {
    // Unlike the breakpoint list and remove tools, this goes to XDebugSessionManager directly
    // rather than to session(). The line and the optional file are passed through unchanged.
    XDebugSessionManager.setBreakpoint(line, file)
  }

  // =================== Execution Control ===================

  @McpTool
  @McpDescription(
    """Resumes execution until the next breakpoint or end of script.
      |If a breakpoint is hit, the session pauses and you can inspect or step.
      |If the script ends, the session is finished.""",
  )
  /**
   * Unlike xdebug_request, this does not interpret the status. It returns the engine's raw XML
   * reply as is.
   */
  suspend fun xdebug_run(): String = debugAction {
    val response = XDebugSessionManager.session().run()
    response.rawXml
  }

  @McpTool
  @McpDescription(
    """Steps into the next function call. The session pauses at the first line
      |of the called function. Use xdebug_stack and xdebug_context to inspect.""",
  )
  /**
   * The step tools return the session's string reply directly. They rely on the session being
   * paused, as their descriptions say.
   */
  suspend fun xdebug_step_into(): String = debugAction {
    XDebugSessionManager.session().stepInto()
  }

  @McpTool
  @McpDescription(
    """Executes the current line and pauses at the next line in the same scope.
      |Use xdebug_stack and xdebug_context to inspect.""",
  )
  suspend fun xdebug_step_over(): String = debugAction {
    XDebugSessionManager.session().stepOver()
  }

  @McpTool
  @McpDescription(
    """Runs until the current function returns, then pauses in the caller.
      |Use xdebug_stack and xdebug_context to inspect.""",
  )
  suspend fun xdebug_step_out(): String = debugAction {
    XDebugSessionManager.session().stepOut()
  }

  // =================== Inspection ===================

  @McpTool
  @McpDescription(
    """Returns the current call stack with file paths and line numbers.
      |Only available when paused at a breakpoint.""",
  )
  /**
   * Returns the session's stack reply unparsed. xdebug_request runs the same text through
   * parseStackLocation.
   */
  suspend fun xdebug_stack(): String = debugAction {
    XDebugSessionManager.session().getStack()
  }

  @McpTool
  @McpDescription(
    """Returns all variables in scope at the given stack depth (default: 0 = current frame).
      |Includes locals and superglobals. Only available when paused at a breakpoint.""",
  )
  /**
   * stackDepth is passed through unchanged: 0 means the current frame, and 1 means its caller.
   */
  suspend fun xdebug_context(
    @McpDescription(description = "Stack depth to inspect (default: 0 = current frame)") stackDepth: Int = 0,
  ): String = debugAction {
    XDebugSessionManager.session().getContext(stackDepth)
  }

  @McpTool
  @McpDescription(
    """Returns the current debugger session state (starting, running, break, stopping).""",
  )
  /**
   * Reports the state as the session gives it, with no mapping like the one xdebug_request does on
   * XDebugSessionStatus.
   */
  suspend fun xdebug_status(): String = debugAction {
    XDebugSessionManager.session().status()
  }

  @McpTool
  @McpDescription(
    """Pauses execution at the current point. Use when the script is running
      |and you want to inspect where it is.""",
  )
  /**
   * Calls the session's break command, which is meant for a script that is still running, unlike
   * the tools that need a paused session.
   */
  suspend fun xdebug_pause(): String = debugAction {
    XDebugSessionManager.session().breakCommand()
  }

  // =================== Evaluation ===================

  @McpTool
  @McpDescription(
    """Evaluates a PHP expression in the current scope and returns the result.
      |Only available when paused at a breakpoint.
      |Examples: "${'$'}user->getName()", "count(${'$'}items)", "${'$'}a + ${'$'}b".""",
  )
  /**
   * The expression text goes to the session as given, and the session's string result is returned.
   */
  suspend fun xdebug_eval(
    @McpDescription(description = "PHP expression to evaluate") expression: String,
  ): String = debugAction {
    XDebugSessionManager.session().eval(expression)
  }

  @McpTool
  @McpDescription(
    """Returns the value of a specific variable by name.
      |Supports nested properties like "${'$'}obj->field" or "${'$'}arr[0]".
      |Only available when paused at a breakpoint.""",
  )
  /**
   * Nested names such as $obj->field are handed over whole, and stackDepth selects the frame as in
   * xdebug_context.
   */
  suspend fun xdebug_property_get(
    @McpDescription(description = "Variable name, e.g. \"${'$'}myVar\", \"${'$'}this->field\"") name: String,
    @McpDescription(description = "Stack depth to inspect (default: 0 = current frame)") stackDepth: Int = 0,
  ): String = debugAction {
    XDebugSessionManager.session().propertyGet(name, stackDepth)
  }

  @McpTool
  @McpDescription(
    """Changes the value of a variable in the current scope.
      |Only available when paused at a breakpoint.""",
  )
  /**
   * value is a PHP literal string, so a string value needs its own quotes, as in "\"hello\"". It
   * is passed to propertySet unchanged.
   */
  suspend fun xdebug_property_set(
    @McpDescription(description = "Variable name, e.g. \"${'$'}myVar\"") name: String,
    @McpDescription(description = "New value as a PHP literal, e.g. \"42\", \"\\\"hello\\\"\", \"true\"") value: String,
  ): String = debugAction {
    XDebugSessionManager.session().propertySet(name, value)
  }

  // =================== Breakpoint Management ===================

  @McpTool
  @McpDescription(
    """Lists all breakpoints currently set in the XDebug engine.""",
  )
  /**
   * Asks the live session for its breakpoint list rather than reading the manager's stored
   * breakpoints, so the result shows what the engine currently holds.
   */
  suspend fun xdebug_breakpoint_list(): String = debugAction {
    XDebugSessionManager.session().breakpointList()
  }

  @McpTool
  @McpDescription(
    """Removes a breakpoint by its ID. Use xdebug_breakpoint_list to find breakpoint IDs.""",
  )
  /**
   * id is an engine breakpoint ID, as found through xdebug_breakpoint_list, not a line number.
   */
  suspend fun xdebug_breakpoint_remove(
    @McpDescription(description = "Breakpoint ID to remove") id: String,
  ): String = debugAction {
    XDebugSessionManager.session().breakpointRemove(id)
  }

  // =================== Session End ===================

  @McpTool
  @McpDescription(
    """Ends debugging and lets the PHP script finish normally.
      |Use this when debugging with the dev server — the HTTP response completes
      |and the server is ready for the next xdebug_request.""",
  )
  /**
   * Detaching lets the script finish its HTTP response, so the dev server and listener stay usable
   * for the next xdebug_request.
   */
  suspend fun xdebug_detach(): String = debugAction {
    XDebugSessionManager.session().detach()
  }

  @McpTool
  @McpDescription(
    """Terminates the PHP script immediately and ends the debug session.
      |Use this when debugging a single script with xdebug_single_file.""",
  )
  /**
   * Stop ends the script instead of letting it finish. This suits single-file mode, where no
   * server has to keep serving.
   */
  suspend fun xdebug_stop(): String = debugAction {
    XDebugSessionManager.session().stop()
  }
}
