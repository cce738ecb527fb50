// Stand-in for the IDE's PsiElement: a place in a file.
package com.intellij.psi;

public class PsiElement {
  private final PsiFile containingFile;
  private final int textOffset;

  public PsiElement(PsiFile containingFile, int textOffset) {
    this.containingFile = containingFile;
    this.textOffset = textOffset;
  }

  public PsiFile getContainingFile() {
    return containingFile;
  }

  public int getTextOffset() {
    return textOffset;
  }
}
