/*
 * Raised for debugger timeouts and for commands sent outside break state.
 */
package com.intellij.php.mcp.debugger

class XDebugException(message: String) : Exception(message)
