// Stand-in for the IDE's settings pages: a page has a name and a component; a searchable one an id.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
}

abstract class BoundConfigurable(private val displayName: String) : Configurable {
  abstract fun createPanel(): DialogPanel
  override fun getDisplayName(): String = displayName
  override fun createComponent(): JComponent = createPanel()
}

abstract class BoundSearchableConfigurable(displayName: String, private val id: String) : BoundConfigurable(displayName) {
  fun getId(): String = id
}
