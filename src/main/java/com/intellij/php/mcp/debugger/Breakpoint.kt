/*
 * A line breakpoint; equal values count as duplicates in the manager.
 */
package com.intellij.php.mcp.debugger

data class Breakpoint(val line: Int, val file: String?)
