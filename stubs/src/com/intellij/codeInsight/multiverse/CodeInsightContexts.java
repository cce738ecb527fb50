// Stand-in for the IDE's code insight contexts: the host has only the default one.
package com.intellij.codeInsight.multiverse;

public class CodeInsightContexts {
  private static final Object DEFAULT = new Object();

  public static Object defaultContext() {
    return DEFAULT;
  }
}
