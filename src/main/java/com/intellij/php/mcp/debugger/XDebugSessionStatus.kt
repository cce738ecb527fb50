/*
 * Maps the DBGp status attribute to an enum; unknown or missing values become UNKNOWN.
 */
package com.intellij.php.mcp.debugger

import kotlin.text.Regex

enum class XDebugSessionStatus {
    STARTING, BREAK, RUNNING, STOPPING, STOPPED, UNKNOWN;

    companion object {
        /**
         * Captures the first status attribute's value.
         */
        val STATUS_REGEX = Regex("""status="(\w+)"""")
        fun fromDbgp(value: String) = when (value) {
            "stopped" -> STOPPED
            "break" -> BREAK
            "starting" -> STARTING
            "running" -> RUNNING
            "stopping" -> STOPPING
            else -> UNKNOWN
        }
    }
}
