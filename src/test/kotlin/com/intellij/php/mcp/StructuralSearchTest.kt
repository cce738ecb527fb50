/*
 * Tests structural_search on two PHP files by comparing the tool's exact JSON, which has results
 * in file order, 1-based lines and the matched text, and no timedOut field when the search
 * finishes.
 */
package com.intellij.php.mcp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StructuralSearchTest {
  private val project = TestProject(
    "a.php" to "<?php\n\$sum = \$a + \$b;\necho count(\$items);\n",
    "lib/b.php" to "<?php\nfunction total(\$x, \$y) {\n  return \$x + 1 + \$y+\$x;\n}\n",
  )

  @Test
  fun `finds the matches of a template in the project's PHP files`() {
    // Each template variable matches one token, so $x + 1 + $y+$x yields $x + 1 and $y+$x; spacing
    // in the template need not match the code.
    assertEquals("""{"matches":[{"filePath":"a.php","line":2,"text":"${'$'}a + ${'$'}b"},""" +
                 """{"filePath":"lib/b.php","line":3,"text":"${'$'}x + 1"},{"filePath":"lib/b.php","line":3,"text":"${'$'}y+${'$'}x"}]}""",
                 project.call("structural_search", "pattern" to "\$a\$ + \$b\$"))
    assertEquals("""{"matches":[{"filePath":"a.php","line":3,"text":"count(${'$'}items)"}]}""",
                 project.call("structural_search", "pattern" to "count(\$x\$)"))
  }

  @Test
  fun `stops at the result limit`() {
    assertEquals("""{"matches":[{"filePath":"a.php","line":2,"text":"${'$'}a + ${'$'}b"}]}""",
                 project.call("structural_search", "pattern" to "\$a\$ + \$b\$", "maxResults" to 1))
  }

  @Test
  fun `a malformed pattern fails with the matcher's message`() {
    project.fails("The search template is empty", "structural_search", "pattern" to "")
  }
}
