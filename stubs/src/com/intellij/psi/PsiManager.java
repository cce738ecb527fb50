// Stand-in for the IDE's PsiManager: a PsiFile for a file, a PsiDirectory for a folder.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  public PsiFile findFile(VirtualFile file) {
    return file.isDirectory() ? null : new PsiFile(file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return file.isDirectory() ? new PsiDirectory(file) : null;
  }
}
