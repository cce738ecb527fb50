package com.intellij.php.mcp.debugger

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(XDebugSession::class.java)

private val FILENAME_REGEX: Regex = Regex("""filename="file://([^"]+)"""")
private val LINENO_REGEX: Regex = Regex("""lineno="(\d+)"""")
private val WHERE_REGEX: Regex = Regex("""where="([^"]+)"""")

/**
 * First match of each attribute wins; a missing one becomes null.
 */
fun parseStackLocation(xml: String): StackFrame =
    StackFrame(
        FILENAME_REGEX.find(xml)?.groupValues?.get(1),
        LINENO_REGEX.find(xml)?.groupValues?.get(1)?.toIntOrNull(),
        WHERE_REGEX.find(xml)?.groupValues?.get(1)
    )
