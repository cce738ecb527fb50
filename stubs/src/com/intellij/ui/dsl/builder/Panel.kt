// Stand-in for the IDE's Kotlin UI DSL: the calls the plugin's pages make, in plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class Cell<T : JComponent>(val component: T)

class Row(internal val panel: JPanel) {
  private fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { panel.add(component) }

  fun text(text: String): Cell<JLabel> = cell(JLabel(text))

  fun comment(comment: String): Cell<JLabel> = cell(JLabel(comment).apply { foreground = Color.GRAY })

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  /** A borderless button that looks like a link. */
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color.BLUE
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener(action)
  })
}

open class Panel(internal val container: JPanel) {
  /**
   * Each row is its own flow of components, so labels do not line up in a column across rows as
   * they do in the IntelliJ UI DSL's grid.
   */
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(JPanel(FlowLayout(FlowLayout.LEFT)))
    if (label != null) row.label(label)
    container.add(row.panel)
    return row.apply(init).also { it.panel.maximumSize = Dimension(Int.MAX_VALUE, it.panel.preferredSize.height) }
  }

  fun group(title: String, init: Panel.() -> Unit): Panel {
    val group = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      border = BorderFactory.createTitledBorder(title)
    }
    container.add(group)
    return Panel(group).apply(init)
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }
