// Stand-in for the IDE's ActionUtil: performs an action with an event on the given data context.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import java.awt.event.InputEvent;

public class ActionUtil {
  public static void invokeAction(AnAction action, DataContext dataContext, String place, InputEvent inputEvent,
                                  Runnable onDone) {
    action.actionPerformed(AnActionEvent.createEvent(dataContext, action.getTemplatePresentation(), place,
                                                     ActionUiKind.NONE, inputEvent));
    if (onDone != null) onDone.run();
  }
}
