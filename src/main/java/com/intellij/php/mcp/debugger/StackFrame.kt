/*
 * One stack location parsed from a response; any part may be null.
 */
package com.intellij.php.mcp.debugger

data class StackFrame(val file: String?, val line: Int?, val where: String?)
