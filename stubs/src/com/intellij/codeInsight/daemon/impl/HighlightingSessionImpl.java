// Stand-in for the IDE's highlighting session: runs its block.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.ProperTextRange;
import com.intellij.psi.PsiFile;
import java.util.function.Consumer;

/**
 * Unlike the IDE's session, this one stores none of the arguments.
 */
public class HighlightingSessionImpl {
  private HighlightingSessionImpl() {
  }

  public static void runInsideHighlightingSession(PsiFile file, Object context, Object colorsScheme,
                                                  ProperTextRange range, boolean canChangeFileSilently,
                                                  Consumer<? super HighlightingSessionImpl> runnable) {
    runnable.accept(new HighlightingSessionImpl());
  }
}
