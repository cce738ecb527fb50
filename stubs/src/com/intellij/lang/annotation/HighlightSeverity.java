// Stand-in for the IDE's HighlightSeverity, in the IDE's order ERROR > WARNING > WEAK_WARNING > INFORMATION.
package com.intellij.lang.annotation;

public class HighlightSeverity implements Comparable<HighlightSeverity> {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK_WARNING", 200);
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

  public final String myName;
  public final int myVal;

  public HighlightSeverity(String name, int value) {
    myName = name;
    myVal = value;
  }

  @Override
  public int compareTo(HighlightSeverity other) {
    return Integer.compare(myVal, other.myVal);
  }
}
