// Stand-in for the IDE's Logger: debug and trace are quiet, warnings and errors go to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String category;

  private Logger(String category) {
    this.category = category;
  }

  public static Logger getInstance(Class<?> cls) {
    return new Logger(cls.getName());
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(String message) {
  }

  public void debug(String message, Object... details) {
  }

  public void warn(String message, Throwable t) {
    System.err.println("WARN " + category + ": " + message + ": " + t);
  }

  public void error(String message) {
    System.err.println("ERROR " + category + ": " + message);
  }
}
