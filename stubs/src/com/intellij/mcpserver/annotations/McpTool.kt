// Stand-in for the MCP server's tool marker annotation.
package com.intellij.mcpserver.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpTool
