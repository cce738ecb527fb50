/*
 * Tests search_ide_actions and invoke_ide_action through TestProject. Search matches
 * case-insensitively and can include groups, and a toggle reports its new state. ReformatCode
 * rewrites the given files, or the files under a given folder. Unknown actions and paths fail with
 * fixed messages.
 */
package com.intellij.php.mcp

import kotlin.io.path.readText
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IdeActionsTest {
  /**
   * Trailing spaces and a tab give ReformatCode something visible to remove.
   */
  private val project = TestProject(
    "a.php" to "<?php  \n\$a = 1;\t\n",
    "b.php" to "<?php\n\$b = 2; \n",
    "src/c.php" to "<?php\n\$c = 3;  \n",
  )

  /**
   * Returns the matched action IDs in the order the tool lists them.
   */
  private fun ids(vararg arguments: Pair<String, Any>) =
    project.json("search_ide_actions", *arguments)["actions"]!!.jsonArray.map { it.jsonObject["actionId"]!!.jsonPrimitive.content }

  @Test
  fun `searches actions by id, name and description, ignoring case`() {
    assertEquals(listOf("TogglePresentationMode"), ids("query" to "presentation"))
    assertEquals(listOf("ReformatCode"), ids("query" to "REFORMAT"))
    assertEquals(listOf("ReformatCode"), ids("query" to "code"))
    // includeGroups adds action groups such as CodeMenu to the results of the same query.
    assertEquals(listOf("CodeMenu", "ReformatCode"), ids("query" to "code", "includeGroups" to true))
    // Only the size is checked, since many actions contain an o.
    assertEquals(1, ids("query" to "o", "limit" to 1).size)
  }

  @Test
  fun `invoking a toggle action reports its new state`() {
    val first = project.json("invoke_ide_action", "actionId" to "TogglePresentationMode")["newSelectedState"]!!.jsonPrimitive.content
    val second = project.json("invoke_ide_action", "actionId" to "TogglePresentationMode")["newSelectedState"]!!.jsonPrimitive.content
    // Two toggles give opposite states whatever the starting state, and leave the mode as it was.
    assertEquals(setOf("true", "false"), setOf(first, second))
  }

  @Test
  fun `invokes an action on the given files and folders`() {
    assertEquals("""{"actionId":"ReformatCode","isToggleAction":false}""",
                 project.call("invoke_ide_action", "actionId" to "ReformatCode", "filePaths" to listOf("a.php", "b.php")))
    // The two spaces after <?php and the tab after $a = 1; are gone.
    assertEquals("<?php\n\$a = 1;\n", project.dir.resolve("a.php").readText())
    assertEquals("<?php\n\$b = 2;\n", project.dir.resolve("b.php").readText())
    // The folder reaches the action as the IDE view, whose files the formatter takes.
    project.call("invoke_ide_action", "actionId" to "ReformatCode", "filePaths" to listOf("src"))
    assertEquals("<?php\n\$c = 3;\n", project.dir.resolve("src/c.php").readText())
  }

  @Test
  fun `unknown actions and paths fail`() {
    project.fails("Action not found: NoSuchAction", "invoke_ide_action", "actionId" to "NoSuchAction")
    project.fails("None of the specified paths could be resolved to files in the project",
                  "invoke_ide_action", "actionId" to "ReformatCode", "filePaths" to listOf("missing.php"))
  }
}
