// The host: a short stand-in for the IDE and its MCP server. It opens a folder as the project, creates the
// toolsets and settings pages that META-INF/plugin.xml registers, and serves tool calls typed one a line:
// the tool's name, then optionally a JSON object of arguments. The line `settings` opens the settings window.
package com.intellij.mcpserver.host

import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Window
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import org.w3c.dom.Element

fun main(args: Array<String>) {
  val folder = args.firstOrNull() ?: run {
    System.err.println("Usage: host PROJECT_FOLDER")
    exitProcess(2)
  }
  val host = Host(ProjectManager.getInstance().openProject(Path.of(folder).toAbsolutePath().normalize().toString()))
  generateSequence(::readLine).forEach { line -> host.handle(line)?.let(::println) }
  while (Window.getWindows().any { it.isShowing }) Thread.sleep(200)
  exitProcess(0)
}

class Host(val project: Project) {
  private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Host::class.java.getResourceAsStream("/META-INF/plugin.xml")).documentElement
  private val tools: Map<String, Pair<McpToolset, KFunction<*>>> =
    elements("mcpToolset").flatMap { element ->
      val toolset = Class.forName(element.getAttribute("implementation")).getDeclaredConstructor().newInstance() as McpToolset
      toolset::class.memberFunctions.filter { it.findAnnotation<McpTool>() != null }.map { it.name to (toolset to it) }
    }.toMap()

  private fun elements(tag: String): List<Element> =
    descriptor.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  /** Calls a tool with the project in the coroutine context, as the MCP server does. */
  fun call(name: String, arguments: JsonObject = JsonObject(emptyMap())): String {
    val (toolset, function) = tools[name] ?: throw McpExpectedError("Unknown tool: $name")
    val parameters = function.parameters.drop(1).filter { it.name in arguments || !it.isOptional }.associateWith {
      val value = arguments[it.name] ?: throw McpExpectedError("Missing argument: ${it.name}")
      Json.decodeFromJsonElement(serializer(it.type), value)
    }
    val result = try {
      runBlocking(McpCallInfo(project)) { function.callSuspendBy(mapOf(function.parameters[0] to toolset) + parameters) }
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    return result as? String ?: Json.encodeToString(serializer(function.returnType), result)
  }

  /** Answers one typed line: a tool's result, or `error: ...`; null for the settings window or a blank line. */
  fun handle(line: String): String? {
    val name = line.trim().substringBefore(' ')
    if (name.isEmpty()) return null
    if (name == "settings") {
      SwingUtilities.invokeLater { openSettings() }
      return null
    }
    return try {
      val arguments = line.trim().substringAfter(' ', "").trim()
      call(name, if (arguments.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(arguments).jsonObject)
    }
    catch (e: McpExpectedError) {
      "error: ${e.message}"
    }
    catch (e: Exception) {
      "error: $e"
    }
  }

  /** A new settings window: one page per configurable of plugin.xml, found by its id. */
  fun settings(): SettingsWindow = SettingsWindow(
    (elements("projectConfigurable") + elements("applicationConfigurable")).map { element ->
      val cls = Class.forName(element.getAttribute("instance"))
      val page = cls.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
                   ?.newInstance(project) ?: cls.getDeclaredConstructor().newInstance()
      element.getAttribute("id") to page as Configurable
    })

  private fun openSettings() = JFrame("Settings").apply {
    contentPane.add(settings().tabs)
    setSize(800, 400)
    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    isVisible = true
  }
}

/** The settings window's pages, as tabs; the tabs carry the Settings for their pages' data context. */
class SettingsWindow(private val pages: List<Pair<String, Configurable>>) : Settings() {
  val tabs = JTabbedPane()

  init {
    pages.forEach { (_, page) -> tabs.addTab(page.getDisplayName(), page.createComponent()) }
    tabs.putClientProperty(KEY.name, this)
  }

  override fun find(id: String): Configurable? =
    pages.firstOrNull { (pageId, page) -> pageId == id || (page as? BoundSearchableConfigurable)?.getId() == id }?.second

  override fun select(configurable: Configurable) {
    tabs.selectedIndex = pages.indexOfFirst { it.second === configurable }
  }
}
