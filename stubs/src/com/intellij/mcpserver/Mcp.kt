// Stand-in for the IDE's MCP server plugin API (com.intellij.mcpserver): the call context and tool failures.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface McpToolset

class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

/** The context element that the server puts around each tool call. */
class McpCallInfo(val project: Project) : AbstractCoroutineContextElement(McpCallInfo) {
  companion object Key : CoroutineContext.Key<McpCallInfo>
}

val CoroutineContext.mcpCallInfoOrNull: McpCallInfo?
  get() = get(McpCallInfo)

val CoroutineContext.project: Project
  get() = mcpCallInfoOrNull?.project ?: mcpFail("No project in the call context")

fun CoroutineContext.reportToolActivity(description: String) {
  System.err.println("[activity] $description")
}
