// Stand-in for the IDE's ActionGroup: a menu of actions, which does nothing when performed.
package com.intellij.openapi.actionSystem;

public class ActionGroup extends AnAction {
  public ActionGroup(String text, String description) {
    super(text, description);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
