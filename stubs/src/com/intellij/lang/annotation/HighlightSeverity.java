// Stand-in for the IDE's HighlightSeverity, in the IDE's order ERROR > WARNING > WEAK_WARNING > INFORMATION.
package com.intellij.lang.annotation;

/**
 * Unlike the IDE's, severities carry no name and only these four exist.
 */
public class HighlightSeverity implements Comparable<HighlightSeverity> {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity(10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity(200);
  public static final HighlightSeverity WARNING = new HighlightSeverity(300);
  public static final HighlightSeverity ERROR = new HighlightSeverity(400);

  public final int myVal;

  private HighlightSeverity(int value) {
    myVal = value;
  }

  @Override
  public int compareTo(HighlightSeverity other) {
    return Integer.compare(myVal, other.myVal);
  }
}
