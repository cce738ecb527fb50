/*
 * Looks up a plugin text by key in one resource bundle, loaded on first use, and fills its
 * MessageFormat placeholders with the given arguments.
 */
package com.intellij.php.mcp

import java.text.MessageFormat
import java.util.ResourceBundle

private const val BUNDLE = "messages.PhpMcpBundle"

/**
 * The plugin's texts, from messages/PhpMcpBundle.properties.
 */
object PhpMcpBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)
}
