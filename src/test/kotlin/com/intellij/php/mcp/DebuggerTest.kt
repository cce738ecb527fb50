/*
 * Drives the xdebug_* MCP tools through TestProject in two nested groups: SingleScript runs PHP
 * files directly, and DevServer sends HTTP requests to a started dev server. Each group uses one
 * instance per class with OrderAnnotation ordering. Its fields, the breakpoint ID and the paused
 * position therefore carry over from step to step, and a test run alone or out of order fails.
 * Most assertions look for fragments of the engine's XML answers, and @AfterAll stops the server
 * in both groups.
 */
package com.intellij.php.mcp

import com.intellij.mcpserver.McpExpectedError
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

/**
 * This is the exact error the session tools give here when no debug session is open; both groups
 * assert it.
 */
private const val NO_SESSION = "No active debug session. Use xdebug_request or xdebug_single_file first."

/** Real PHP and Xdebug; the steps of each mode share one session, in order. */
class DebuggerTest {
  /**
   * Checks that each part occurs somewhere in text, in any order; a failure names the missing part
   * and shows the whole text.
   */
  private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(it in text, "'$it' not in $text") }

  @Nested
  @TestInstance(TestInstance.Lifecycle.PER_CLASS)
  @TestMethodOrder(MethodOrderer.OrderAnnotation::class)
  inner class SingleScript {
    private val project = TestProject("script.php" to """
      |<?php
      |function add(${'$'}a, ${'$'}b) {
      |    ${'$'}sum = ${'$'}a + ${'$'}b;
      |    return ${'$'}sum;
      |}
      |function twice(${'$'}x) {
      |    ${'$'}y = add(${'$'}x, ${'$'}x);
      |    ${'$'}z = ${'$'}y * 2;
      |    return ${'$'}z;
      |}
      |${'$'}r = twice(21);
      |echo ${'$'}r, "\n";
      |""".trimMargin(),
      "much output.php" to "<?php\necho str_repeat('x', 100000), \"\\n\";\n\$a = 1;\n",
      "slow.php" to "<?php\nsleep(11);\n\$a = 1;\n")
    /**
     * Set by test 4 from the engine's answer and read by test 11; it is initialized only under the
     * declared order.
     */
    private lateinit var breakpointId: String

    @AfterAll
    fun stopPhp() {
      project.call("xdebug_stop_server")
    }

    @Test @Order(1)
    fun `no session answers so`() = project.fails(NO_SESSION, "xdebug_status")

    /**
     * The answer is the engine's init packet, which names the script by its file URI.
     */
    @Test @Order(2)
    fun `debugs one script`() =
      assertHas(project.call("xdebug_single_file", "path" to "${project.dir}/script.php"), "<init", "fileuri=\"file://${project.dir}/script.php\"")

    /**
     * Before the first run the session is in STARTING state, so stepping is refused.
     */
    @Test @Order(3)
    fun `steps need a breakpoint`() =
      project.fails("Cannot step_over: session is in 'STARTING' state (not at a breakpoint)", "xdebug_step_over")

    @Test @Order(4)
    fun `sets a breakpoint in the script during the session`() {
      val response = project.call("xdebug_set_breakpoint", "line" to 3)
      assertHas(response, "command=\"breakpoint_set\"")
      // Takes the digits of the id attribute from the breakpoint_set answer; the !! fails the test
      // if there is none.
      breakpointId = Regex(""" id="(\d+)"""").find(response)!!.groupValues[1]
    }

    @Test @Order(5)
    fun `runs to the breakpoint`() = assertHas(project.call("xdebug_run"), "status=\"break\"", "lineno=\"3\"")

    @Test @Order(6)
    fun `shows the stack`() = assertHas(project.call("xdebug_stack"), "where=\"add\"", "where=\"twice\"", "where=\"{main}\"")

    @Test @Order(7)
    fun `shows the variables of a frame`() {
      // Depth 0 is add's frame, where $a is 21 because twice(21) calls add(21, 21); depth 1 is
      // twice's frame, which holds $x.
      assertHas(project.call("xdebug_context"), "name=\"${'$'}a\"", "<![CDATA[21]]>")
      assertHas(project.call("xdebug_context", "stackDepth" to 1), "name=\"${'$'}x\"")
    }

    @Test @Order(8)
    fun `evaluates an expression`() = assertHas(project.call("xdebug_eval", "expression" to "\$a + \$b"), "<![CDATA[42]]>")

    @Test @Order(9)
    fun `reads and changes a variable`() {
      assertHas(project.call("xdebug_property_get", "name" to "\$b"), "name=\"${'$'}b\"", "<![CDATA[21]]>")
      assertHas(project.call("xdebug_property_set", "name" to "\$a", "value" to "100"), "success=\"1\"")
      assertHas(project.call("xdebug_eval", "expression" to "\$a"), "<![CDATA[100]]>")
    }

    @Test @Order(10)
    fun `steps into, over and out`() {
      assertHas(project.call("xdebug_step_into"), "status=\"break\"", "lineno=\"4\"")
      assertHas(project.call("xdebug_step_over"), "status=\"break\"", "lineno=\"8\"")
      assertHas(project.call("xdebug_step_out"), "status=\"break\"", "lineno=\"12\"")
    }

    @Test @Order(11)
    fun `lists and removes breakpoints`() {
      assertHas(project.call("xdebug_breakpoint_list"), "id=\"$breakpointId\"", "lineno=\"3\"")
      assertHas(project.call("xdebug_breakpoint_remove", "id" to breakpointId), "command=\"breakpoint_remove\"")
      assertTrue("id=\"$breakpointId\"" !in project.call("xdebug_breakpoint_list"))
    }

    @Test @Order(12)
    fun `shows the state`() = assertHas(project.call("xdebug_status"), "command=\"status\"", "status=\"break\"")

    /** Xdebug 3.2 answers `break` with "unimplemented command"; the tool hands on the engine's answer. */
    @Test @Order(13)
    fun `sends pause to the engine`() = assertHas(project.call("xdebug_pause"), "command=\"break\"")

    @Test @Order(14)
    fun `stops the script`() {
      // After the unimplemented break, Xdebug first answers stop with a "stopping" status.
      assertHas(project.call("xdebug_stop"), "status=\"stop")
      project.fails(NO_SESSION, "xdebug_stack")
    }

    @Test @Order(15)
    fun `a script that prints much, in a path with a space, runs to the stored breakpoint`() {
      project.call("xdebug_single_file", "path" to "${project.dir}/much output.php")
      assertHas(project.call("xdebug_run"), "status=\"break\"", "lineno=\"3\"")
      project.call("xdebug_stop")
    }

    @Test @Order(16)
    fun `after a timed-out run, each command gets its own answer`() {
      project.call("xdebug_single_file", "path" to "${project.dir}/slow.php")
      assertHas(assertThrows<McpExpectedError> { project.call("xdebug_run") }.message!!, "Timed out waiting for XDebug response to: run")
      assertHas(project.call("xdebug_status"), "command=\"status\"", "status=\"break\"")
      assertHas(project.call("xdebug_stack"), "command=\"stack_get\"", "lineno=\"3\"")
      project.call("xdebug_stop")
    }
  }

  @Nested
  @TestInstance(TestInstance.Lifecycle.PER_CLASS)
  @TestMethodOrder(MethodOrderer.OrderAnnotation::class)
  inner class DevServer {
    private val project = TestProject(
      "my site/index.php" to "<?php\n\$name = \$_GET['name'] ?? 'world';\n\$greeting = \"Hello, \$name\";\necho \$greeting;\n",
      "my site/second.php" to "<?php\necho 'second';\n",
    )
    private val root = project.dir.resolve("my site")
    /**
     * Binding port 0 lets the OS pick a free port, which is closed at once so the dev server can
     * take it; another process could take it in between.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @AfterAll
    fun stopServer() {
      project.call("xdebug_stop_server")
    }

    @Test @Order(1)
    fun `starts the dev server and the listener`() =
      assertHas(project.call("xdebug_start_server", "projectRoot" to root.toString(), "port" to port),
                "Dev server started on http://127.0.0.1:$port", "XDebug listener ready on 127.0.0.1:")

    /**
     * With no session yet, the breakpoint is kept for the next one; given as index.php, it is
     * later reported in $root/index.php.
     */
    @Test @Order(2)
    fun `stores a breakpoint before the request`() =
      assertEquals("Breakpoint stored (will be applied on next debug session)",
                   project.call("xdebug_set_breakpoint", "line" to 3, "file" to "index.php"))

    @Test @Order(3)
    fun `a request pauses at the breakpoint`() {
      assertEquals("Paused at breakpoint in $root/index.php:3\n" +
                   "Use xdebug_stack, xdebug_context to inspect, or xdebug_step_over/xdebug_step_into to continue.",
                   project.call("xdebug_request", "url" to "http://127.0.0.1:$port/index.php?name=Bob"))
      assertHas(project.call("xdebug_property_get", "name" to "\$name"), "<![CDATA[Qm9i]]>")
    }

    @Test @Order(4)
    fun `detaches`() {
      assertHas(project.call("xdebug_detach"), "command=\"detach\"")
      project.fails(NO_SESSION, "xdebug_run")
    }

    @Test @Order(5)
    fun `a request without a breakpoint runs to completion`() {
      // Two requests in a row both complete, so the listener keeps serving after the first
      // finishes.
      repeat(2) {
        assertEquals("Script completed without hitting a breakpoint.", project.call("xdebug_request", "url" to "http://127.0.0.1:$port/second.php"))
      }
    }

    @Test @Order(6)
    fun `stops the dev server`() {
      assertEquals("Dev server and XDebug listener stopped.", project.call("xdebug_stop_server"))
      // A refused connection shows that nothing listens on the port any more.
      assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }

    @Test @Order(7)
    fun `stops a dev server just started`() {
      project.call("xdebug_start_server", "projectRoot" to root.toString(), "port" to port)
      project.call("xdebug_stop_server")
      // Gives the just-started server time to exit before the port is checked.
      Thread.sleep(500)
      assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }
  }
}
