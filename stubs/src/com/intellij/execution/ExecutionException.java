// Stand-in for the IDE's ExecutionException: a command that cannot be run.
package com.intellij.execution;

public class ExecutionException extends Exception {
  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
