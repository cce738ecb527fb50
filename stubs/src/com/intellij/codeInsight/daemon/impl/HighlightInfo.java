// Stand-in for the IDE's HighlightInfo: one problem in a file, with its registered quick fixes.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Unlike the IDE's, this class is built directly from a severity, a range, a description and a
 * list of fixes.
 */
public class HighlightInfo {
  public final HighlightSeverity severity;
  public final int startOffset;
  public final int endOffset;
  private final String description;
  private final List<IntentionActionDescriptor> fixes;

  public HighlightInfo(HighlightSeverity severity, int startOffset, int endOffset, String description,
                       List<IntentionActionDescriptor> fixes) {
    this.severity = severity;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.description = description;
    this.fixes = fixes;
  }

  public String getDescription() {
    return description;
  }

  /** Visits the fixes until the predicate returns non-null, and returns that. */
  public <T> T findRegisteredQuickFix(BiFunction<? super IntentionActionDescriptor, ? super TextRange, ? extends T> predicate) {
    for (IntentionActionDescriptor fix : fixes) {
      T result = predicate.apply(fix, new TextRange(startOffset, endOffset));
      if (result != null) return result;
    }
    return null;
  }

  public static class IntentionActionDescriptor {
    private final IntentionAction action;
    private final String displayName;

    public IntentionActionDescriptor(IntentionAction action, String displayName) {
      this.action = action;
      this.displayName = displayName;
    }

    public IntentionAction getAction() {
      return action;
    }

    public String getDisplayName() {
      return displayName;
    }
  }
}
