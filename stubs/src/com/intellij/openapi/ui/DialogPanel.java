// Stand-in for the IDE's DialogPanel: the panel that the UI DSL builds.
package com.intellij.openapi.ui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class DialogPanel extends JPanel {
  public DialogPanel() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }
}
