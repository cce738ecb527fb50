package com.intellij.php.mcp.claude

/**
 * 30000 milliseconds, that is 30 seconds.
 */
private const val TIMEOUT_MS = 30000

private const val MARKETPLACE_NAME = "jetbrains/phpstorm-claude-marketplace"

private const val PLUGIN_NAME = "phpstorm-plugin@phpstorm-marketplace"
