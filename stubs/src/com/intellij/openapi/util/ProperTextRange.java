// Stand-in for the IDE's ProperTextRange: a TextRange whose start is not past its end.
package com.intellij.openapi.util;

public class ProperTextRange extends TextRange {
  public ProperTextRange(int startOffset, int endOffset) {
    super(startOffset, endOffset);
    if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range: " + startOffset + ", " + endOffset);
  }
}
