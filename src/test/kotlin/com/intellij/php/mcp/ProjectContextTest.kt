/*
 * Tests get_composer_dependencies and get_php_project_config. The three composer.lock files are
 * laid out so that the root and lib locks count, with both packages and packages-dev, while the
 * lock under vendor is left out. Results are sorted by name and can be filtered by a
 * case-insensitive glob. The config test compares the tool's report with what the php on PATH
 * prints about itself, so it needs that php with Xdebug loaded.
 */
package com.intellij.php.mcp

import java.nio.file.Path
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectContextTest {
  private val project = TestProject(
    "composer.lock" to """{"packages": [{"name": "symfony/console", "version": "v6.4.1"}, {"name": "monolog/monolog", "version": "3.5.0"}],
      "packages-dev": [{"name": "phpunit/phpunit", "version": "10.5.2"}]}""",
    "lib/composer.lock" to """{"packages": [{"name": "symfony/yaml", "version": "v7.0.0"}], "packages-dev": [{"name": "psr/log", "version": "3.0.0"}]}""",
    "vendor/acme/tool/composer.lock" to """{"packages": [{"name": "acme/hidden", "version": "1.0.0"}]}""",
  )

  /**
   * Also checks that packageCount equals the number of packages listed.
   */
  private fun names(vararg arguments: Pair<String, Any>) =
    project.json("get_composer_dependencies", *arguments).let { result ->
      val packages = result["packages"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
      assertEquals(packages.size, result["packageCount"]!!.jsonPrimitive.content.toInt())
      packages
    }

  @Test
  fun `lists the packages of every composer lock, sorted by name`() {
    assertEquals(listOf("monolog/monolog", "phpunit/phpunit", "psr/log", "symfony/console", "symfony/yaml"), names())
    // Versions come through unchanged, including the v prefix.
    assertTrue(project.call("get_composer_dependencies").contains(""""name":"symfony/console","version":"v6.4.1""""))
  }

  @Test
  fun `filters by a case-insensitive glob`() {
    assertEquals(listOf("symfony/console", "symfony/yaml"), names("nameFilter" to "SYMFONY/*"))
    // *log* matches log anywhere in the name, so monolog/monolog and psr/log are found.
    assertEquals(listOf("monolog/monolog", "psr/log"), names("nameFilter" to "*log*"))
  }

  @Test
  fun `a project without composer lock has no packages`() {
    assertEquals(emptyList<String>(), TestProject("index.php" to "<?php\n").json("get_composer_dependencies").let { r ->
      assertEquals("0", r["packageCount"]!!.jsonPrimitive.content)
      r["packages"]!!.jsonArray.map { it.toString() }
    })
  }

  @Test
  fun `reports the PHP configuration of the interpreter on PATH`() {
    // php prints its version, major.minor, binary path and Xdebug version separated by spaces;
    // indexing the split from 0 to 3 relies on none of them containing a space.
    val php = ProcessBuilder("php", "-r", "echo PHP_VERSION, ' ', PHP_MAJOR_VERSION, '.', PHP_MINOR_VERSION, ' ', PHP_BINARY, ' ', phpversion('xdebug');")
      .start().inputStream.readAllBytes().decodeToString().split(" ")
    val config = project.json("get_php_project_config")
    assertEquals(php[1], config["languageLevel"]!!.jsonPrimitive.content)
    val interpreter = config["interpreter"]!!.jsonObject
    // The reported path is resolved to its real path before it is compared with PHP_BINARY.
    assertEquals(php[2], Path.of(interpreter["phpExecutablePath"]!!.jsonPrimitive.content).toRealPath().toString())
    assertEquals("Xdebug", interpreter["debuggerId"]!!.jsonPrimitive.content)
    val runtime = config["phpRuntime"]!!.jsonObject
    assertEquals(php[0], runtime["version"]!!.jsonPrimitive.content)
    val extensions = runtime["loadedExtensions"]!!.jsonArray.map { it.jsonPrimitive.content }
    // The extensions must include xdebug and come sorted.
    assertTrue("xdebug" in extensions && extensions == extensions.sorted(), extensions.toString())
    assertEquals("""[{"name":"Xdebug","version":"${php[3]}"}]""", runtime["debuggers"].toString())
  }
}
