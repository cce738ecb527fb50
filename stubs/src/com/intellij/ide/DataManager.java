// Stand-in for the IDE's DataManager: the data context of the focused component, where each data id is
// looked up as a client property of the component or of its nearest parent that has it.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import javax.swing.JComponent;
import org.jetbrains.concurrency.Promise;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  public Promise<DataContext> getDataContextFromFocusAsync() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return new Promise<>(dataId -> {
      for (Component c = focused; c != null; c = c.getParent()) {
        Object data = c instanceof JComponent component ? component.getClientProperty(dataId) : null;
        if (data != null) return data;
      }
      return null;
    });
  }
}
