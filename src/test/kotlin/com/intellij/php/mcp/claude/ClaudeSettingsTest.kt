/*
 * Tests PhpClaudeSkillsInstaller and the settings pages that drive it, through the host's settings
 * dialog. Before each test it clears the claude command's state folder under the home folder and
 * writes an empty .claude.json. The tests treat that file as a sign that Claude Code is present.
 * They click buttons found by their text in the Swing component tree, read the labels, and check
 * the command's state files and installer.evaluateState().
 */
package com.intellij.php.mcp.claude

import com.intellij.php.mcp.TestProject
import com.intellij.php.mcp.claude.PhpClaudeSkillsInstaller.InstallState
import java.awt.Component
import java.awt.Container
import java.awt.DefaultKeyboardFocusManager
import java.awt.KeyboardFocusManager
import java.io.File
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import javax.swing.JButton
import javax.swing.JLabel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Runs the `claude` stand-in of stubs/bin, which keeps its state under the tests' home folder. */
class ClaudeSettingsTest {
  private val home = Path.of(System.getProperty("user.home"))
  /**
   * The claude command run by these tests records what was installed in the plugins and
   * marketplaces files of this folder.
   */
  private val state = home.resolve(".claude-standin")
  private val project = TestProject("index.php" to "<?php\n")
  private val installer = PhpClaudeSkillsInstaller.getInstance(project.host.project)

  @BeforeEach
  fun claudeCodeIsPresent() {
    // Clears state left by an earlier test; the last test deletes the .claude.json written here.
    state.toFile().deleteRecursively()
    home.createDirectories()
    home.resolve(".claude.json").writeText("{}")
  }

  /**
   * Returns a depth-first list of a component and all its descendants.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  /**
   * single fails the test when no button, or more than one, has this text.
   */
  private fun Component.button(text: String) = all().filterIsInstance<JButton>().single { it.text == text }

  private fun Component.labels() = all().filterIsInstance<JLabel>().map { it.text }

  private fun pluginPage() = project.host.settings().tabs.let { it.getComponentAt(it.indexOfTab("PHP MCP")) }

  @Test
  fun `the page's Install button installs the skills`() {
    val page = pluginPage()
    val install = page.button("Install")
    install.doClick()
    assertTrue("Claude skills are installed" in page.labels(), page.labels().toString())
    assertFalse(install.isEnabled)
    // The command recorded the plugin from the marketplace.
    assertEquals("phpstorm-plugin@phpstorm-marketplace\n", state.resolve("plugins").readText())
    assertEquals(InstallState.INSTALLED, runBlocking { installer.evaluateState() })
  }

  @Test
  fun `the link page's link selects the plugin's page`() {
    val settings = project.host.settings()
    val tabs = settings.tabs
    val link = tabs.getComponentAt(tabs.indexOfTab("Claude Skills")).button("Open PHP MCP settings")
    tabs.selectedIndex = tabs.indexOfTab("Claude Skills")
    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    // Makes the link appear to be focused while it is clicked; finally restores the original
    // manager so later tests see the real focus.
    KeyboardFocusManager.setCurrentKeyboardFocusManager(object : DefaultKeyboardFocusManager() {
      override fun getFocusOwner(): Component = link
    })
    try {
      link.doClick()
    }
    finally {
      KeyboardFocusManager.setCurrentKeyboardFocusManager(focusManager)
    }
    assertEquals(tabs.indexOfTab("PHP MCP"), tabs.selectedIndex)
  }

  @Test
  fun `installs when the marketplace was added before`() {
    state.createDirectories()
    state.resolve("marketplaces").writeText("jetbrains/phpstorm-claude-marketplace\n")
    // With the marketplace already added the state is ELIGIBLE; once the plugin is in, a second
    // install reports failure.
    assertEquals(InstallState.ELIGIBLE, runBlocking { installer.evaluateState() })
    assertTrue(runBlocking { installer.install() }.success)
    assertEquals("phpstorm-plugin@phpstorm-marketplace\n", state.resolve("plugins").readText())
    assertFalse(runBlocking { installer.install() }.success)
  }

  @Test
  fun `a failing command shows its error and lets the user retry`() {
    // A folder where the plugins file should be makes the command fail with "Is a directory". That
    // text shows in the error label, and Install is enabled again.
    state.resolve("plugins").createDirectories()
    val page = pluginPage()
    val install = page.button("Install")
    install.doClick()
    val status = page.labels().single { it.startsWith("Error: ") }
    assertTrue(status.startsWith("Error: Installation failed: Failed to install plugin: ") && "Is a directory" in status, status)
    assertTrue(install.isEnabled)
  }

  @Test
  fun `without Claude Code or its command the skills cannot be installed`() {
    val claude = File("stubs/bin/claude")
    // Without execute permission the command cannot run, which gives ERROR; finally restores the
    // permission for the other tests. The path is relative to the working directory.
    claude.setExecutable(false, false)
    try {
      assertEquals(InstallState.ERROR, runBlocking { installer.evaluateState() })
    }
    finally {
      claude.setExecutable(true, false)
    }
    // Without .claude.json the installer reports that Claude Code was not found.
    home.resolve(".claude.json").deleteIfExists()
    assertEquals(InstallState.INELIGIBLE_CLAUDE_NOT_FOUND, runBlocking { installer.evaluateState() })
    assertEquals("Cannot install: Claude Code not found", runBlocking { installer.install() }.message)
  }
}
