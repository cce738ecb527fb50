// Stand-in for the IDE's AnActionEvent: the data context an action runs with.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext dataContext;

  private AnActionEvent(DataContext dataContext) {
    this.dataContext = dataContext;
  }

  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place,
                                          ActionUiKind uiKind, InputEvent event) {
    return new AnActionEvent(dataContext);
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(dataContext);
  }
}
