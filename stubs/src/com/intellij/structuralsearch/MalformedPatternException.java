// Stand-in for the IDE's error for a structural search pattern that cannot be used.
package com.intellij.structuralsearch;

public class MalformedPatternException extends RuntimeException {
  public MalformedPatternException(String message) {
    super(message);
  }
}
