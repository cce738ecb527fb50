/*
 * Builds a settings page that reports whether the Claude skills can be installed and lets the user
 * install them. The status label and install button are saved into lateinit fields while
 * createPanel builds the UI. When the panel is shown, it asks the installer for its state and
 * enables the button only for ELIGIBLE. A click runs the install under a modal progress and writes
 * the outcome back to the same two components, so createPanel must run before performInstall.
 */
package com.intellij.php.mcp.claude

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.php.mcp.PhpMcpBundle.message
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.initOnShow
import javax.swing.JButton
import javax.swing.JLabel

/**
 * Settings panel that allows users to check and install the PhpStorm Claude skills.
 */
class PhpClaudeConfigurable(
    private val project: Project,
) : BoundConfigurable(message("phpstorm.mcp.configurable.display.name")) {

  /**
   * Both fields are assigned inside createPanel's builder; reading them before then throws.
   */
  private lateinit var statusLabel: JLabel
  private lateinit var installButton: JButton

  override fun createPanel(): DialogPanel {
    val installer = PhpClaudeSkillsInstaller.getInstance(project)

    return panel {
      group(message("phpstorm.mcp.configurable.integration.title")) {
        row {
          text(message("phpstorm.mcp.configurable.description"))
        }
        row {
          comment(message("phpstorm.mcp.configurable.description.comment"))
        }
        row(message("phpstorm.mcp.configurable.status.label")) {
          statusLabel = label(message("phpstorm.mcp.configurable.status.checking"))
            .component
        }
        row {
          installButton = button(message("phpstorm.mcp.configurable.button.install")) {
            performInstall(installer)
          }.component
        }
      }
    }.apply {
      initOnShow("PHP Claude status") {
        // The state is computed on show rather than during panel construction, so until then the
        // label keeps the checking text.
        val state = installer.evaluateState()
        statusLabel.text = state.message
        installButton.isEnabled = state == PhpClaudeSkillsInstaller.InstallState.ELIGIBLE
      }
    }
  }

  private fun performInstall(installer: PhpClaudeSkillsInstaller) {
    // The button is disabled before the blocking call so a second click cannot start another
    // install; only cancellation or failure re-enables it.
    installButton.isEnabled = false
    statusLabel.text = message("phpstorm.mcp.configurable.status.installing")

    val result = try {
      runWithModalProgressBlocking(
        project,
        message("phpstorm.mcp.configurable.status.installing")
      ) { installer.install() }
    } catch (e: ProcessCanceledException) {
      statusLabel.text = PhpClaudeSkillsInstaller.InstallState.ELIGIBLE.message
      installButton.isEnabled = true
      throw e
    }

    // After a success the button stays disabled to match INSTALLED, while a failure shows the
    // installer's message and allows a retry.
    if (result.success) {
      statusLabel.text = PhpClaudeSkillsInstaller.InstallState.INSTALLED.message
    }
    else {
      statusLabel.text = message("phpstorm.mcp.configurable.status.error.installing", result.message)
      installButton.isEnabled = true
    }
  }
}
