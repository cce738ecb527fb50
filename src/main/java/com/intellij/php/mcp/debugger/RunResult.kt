/*
 * Pairs the parsed status after a run with its raw response.
 */
package com.intellij.php.mcp.debugger

data class RunResult(val status: XDebugSessionStatus, val rawXml: String)
