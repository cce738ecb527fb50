package com.intellij.php.mcp

import kotlin.io.path.readText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InspectionTest {
  private val project = TestProject(
    "src/bad.php" to "<?php\necho 1\n\$x = ;\n",
    "ws.php" to "<?php\n\$t = 1;   \n\$u = 2;\n\$v = 3;  \n",
  )

  private fun problems(path: String, vararg arguments: Pair<String, Any>): List<JsonObject> =
    project.json("get_inspections", "filePath" to path, *arguments)["problems"]!!.jsonArray.map { it.jsonObject }

  private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

  @Test
  fun `reports problems with their location and quick fixes`() {
    val error = problems("src/bad.php").single()
    assertEquals(listOf("ERROR", "\$x = ;", "3", "1", "[]"),
                 listOf(error.text("severity"), error.text("lineContent"), error.text("line"), error.text("column"), error["quickFixes"].toString()))
    // The path is normalized before it is reported.
    assertEquals("src/bad.php", project.json("get_inspections", "filePath" to "./src/../src/bad.php").text("filePath"))
    val whitespace = problems("ws.php")
    assertEquals(listOf("2:8", "4:8"), whitespace.map { it.text("line") + ":" + it.text("column") })
    assertEquals("""[{"name":"Remove trailing whitespace","familyName":"Remove trailing whitespace"}]""", whitespace[0]["quickFixes"].toString())
    assertEquals("WEAK_WARNING", whitespace[0].text("severity"))
  }

  @Test
  fun `minimum severity drops weaker problems`() {
    // ERROR drops the weak warnings but keeps the syntax error; INFORMATION keeps both whitespace
    // problems.
    assertEquals(emptyList<JsonObject>(), problems("ws.php", "minSeverity" to "ERROR"))
    assertEquals(1, problems("src/bad.php", "minSeverity" to "ERROR").size)
    assertEquals(2, problems("ws.php", "minSeverity" to "INFORMATION").size)
  }

  @Test
  fun `applies a quick fix at a problem's position`() {
    assertEquals("""{"message":"Applied quick fix: Remove trailing whitespace"}""",
                 project.call("apply_quick_fix", "filePath" to "ws.php", "line" to 2, "column" to 8, "quickFixName" to "Remove trailing whitespace"))
    assertEquals("<?php\n\$t = 1;\n\$u = 2;\n\$v = 3;  \n", project.dir.resolve("ws.php").readText())
    assertEquals(listOf("4"), problems("ws.php").map { it.text("line") })
  }

  @Test
  fun `bad arguments fail`() {
    // Severity names are case-sensitive.
    project.fails("Invalid severity level: warning. Valid values: ERROR, WARNING, WEAK_WARNING, INFORMATION",
                  "get_inspections", "filePath" to "ws.php", "minSeverity" to "warning")
    project.fails("File not found: none.php", "get_inspections", "filePath" to "none.php")
    project.fails("Not a file: src", "get_inspections", "filePath" to "src")
    project.fails("File not found: none.php", "apply_quick_fix", "filePath" to "none.php", "line" to 1, "column" to 1, "quickFixName" to "x")
    project.fails("Line number 9 is out of range (1-4)", "apply_quick_fix", "filePath" to "ws.php", "line" to 9, "column" to 1, "quickFixName" to "x")
    project.fails("Column 11 is out of range for line 4 (1-10)", "apply_quick_fix", "filePath" to "ws.php", "line" to 4, "column" to 11, "quickFixName" to "x")
    project.fails("Quick fix 'Remove trailing whitespace' not found at line 3, column 1",
                  "apply_quick_fix", "filePath" to "ws.php", "line" to 3, "column" to 1, "quickFixName" to "Remove trailing whitespace")
  }
}
