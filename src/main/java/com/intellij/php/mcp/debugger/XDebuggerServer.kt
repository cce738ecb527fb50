package com.intellij.php.mcp.debugger

/**
 * Constants for process management
 */
private const val KILL_WAIT_MS = 500L
