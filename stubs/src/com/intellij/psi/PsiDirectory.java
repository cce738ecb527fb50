// Stand-in for the IDE's PsiDirectory: a project folder.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class PsiDirectory {
  private final VirtualFile virtualFile;

  PsiDirectory(VirtualFile virtualFile) {
    this.virtualFile = virtualFile;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }
}
