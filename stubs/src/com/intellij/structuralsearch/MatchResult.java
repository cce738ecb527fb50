// Stand-in for the IDE's structural search match: the matched text and where it starts.
package com.intellij.structuralsearch;

import com.intellij.psi.PsiElement;

public class MatchResult {
  private final String matchImage;
  private final PsiElement match;

  public MatchResult(String matchImage, PsiElement match) {
    this.matchImage = matchImage;
    this.match = match;
  }

  public String getMatchImage() {
    return matchImage;
  }

  public PsiElement getMatch() {
    return match;
  }
}
