package com.intellij.php.mcp.debugger

/**
 * Constants for dev server management
 */
private const val SERVER_CONNECT_TIMEOUT_MS = 1000
private const val SERVER_RETRY_DELAY_MS = 500L
/**
 * Twenty retries at 500 ms each allow about ten seconds of waiting.
 */
private const val SERVER_MAX_RETRIES = 20

/**
 * Default dev server port
 */
const val DEFAULT_DEV_SERVER_PORT = 8081

/**
 * Dev server host
 */
private const val DEFAULT_DEV_SERVER_HOST = "127.0.0.1"
