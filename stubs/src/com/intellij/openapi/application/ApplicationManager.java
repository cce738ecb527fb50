// Stand-in for the IDE's ApplicationManager: the host's one application.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static final Application APPLICATION = new Application();

  public static Application getApplication() {
    return APPLICATION;
  }
}
