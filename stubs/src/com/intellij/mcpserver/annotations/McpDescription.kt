// Stand-in for the MCP server's description annotation for tools, their parameters and results.
package com.intellij.mcpserver.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class McpDescription(val description: String)
