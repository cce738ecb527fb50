// Stand-in for the IDE's initOnShow: runs the block on the EDT once the component is first shown.
package com.intellij.util.ui

import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

fun JComponent.initOnShow(debugName: String, block: suspend () -> Unit) {
  addHierarchyListener(object : java.awt.event.HierarchyListener {
    override fun hierarchyChanged(e: HierarchyEvent) {
      if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && isShowing) {
        removeHierarchyListener(this)
        CoroutineScope(Dispatchers.Swing).launch { block() }
      }
    }
  })
}
