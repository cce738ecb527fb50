// Stand-in for the IDE's AnActionEvent: the data context an action runs with.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext dataContext;
  private final String place;

  private AnActionEvent(DataContext dataContext, String place) {
    this.dataContext = dataContext;
    this.place = place;
  }

  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place,
                                          ActionUiKind uiKind, InputEvent event) {
    return new AnActionEvent(dataContext, place);
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(dataContext);
  }

  public String getPlace() {
    return place;
  }
}
