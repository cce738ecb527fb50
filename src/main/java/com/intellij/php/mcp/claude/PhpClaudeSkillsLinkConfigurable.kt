/*
 * Shows a settings page whose only action is a link to another settings page. On click, it gets
 * the focused data context asynchronously, takes the open Settings from it and selects the
 * configurable found under "phpstorm.mcp.settings". If either lookup returns null, the click does
 * nothing.
 */
package com.intellij.php.mcp.claude

import com.intellij.ide.DataManager
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.DialogPanel
import com.intellij.php.mcp.PhpMcpBundle.message
import com.intellij.ui.dsl.builder.panel

/**
 * Settings entry that forwards users to the PHP MCP settings page.
 */
class PhpClaudeSkillsLinkConfigurable : BoundSearchableConfigurable(
  message("phpstorm.mcp.link.configurable.title"),
  "phpstorm.mcp.skills.link",
) {

  override fun createPanel(): DialogPanel = panel {
    row {
      label(message("phpstorm.mcp.link.description"))
    }
    row {
      link(message("phpstorm.mcp.link.action")) {
        // The context is read from focus at click time, so it resolves to the dialog that
        // currently hosts this link.
        val dataContextPromise = DataManager.getInstance().dataContextFromFocusAsync
        dataContextPromise.onSuccess { dataContext ->
          val settings = Settings.KEY.getData(dataContext) ?: return@onSuccess
          val target = settings.find("phpstorm.mcp.settings") ?: return@onSuccess
          settings.select(target)
        }
      }
    }
  }
}
