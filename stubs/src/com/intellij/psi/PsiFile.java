// Stand-in for the IDE's PsiFile: a project file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiElement {
  private final VirtualFile virtualFile;

  PsiFile(VirtualFile virtualFile) {
    super(null, 0);
    this.virtualFile = virtualFile;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }
}
