// Stand-in for the PHP plugin's installed Composer packages: read from every composer.lock under the
// project folder, vendor/ aside.
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ComposerInstalledPackagesService {
  class InstalledPackage(private val name: String, private val version: String) {
    fun name() = name
    fun version() = version
  }

  fun getAllInstalledPackages(project: Project): List<InstalledPackage> {
    val root = Path.of(project.basePath!!)
    return Files.walk(root).use { paths ->
      paths.filter { it.name == "composer.lock" && "vendor" !in root.relativize(it).map(Path::name) }.toList()
    }.flatMap { lock ->
      val json = Json.parseToJsonElement(lock.readText()).jsonObject
      listOf("packages", "packages-dev").flatMap { section ->
        (json[section] as? JsonArray).orEmpty().map {
          InstalledPackage(it.jsonObject["name"]!!.jsonPrimitive.content, it.jsonObject["version"]!!.jsonPrimitive.content)
        }
      }
    }
  }
}
