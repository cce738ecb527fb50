// Stand-in for the IDE's PsiManager: a PsiFile for a file, a PsiDirectory for a folder.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  private final Project project;

  private PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    return new PsiManager(project);
  }

  public PsiFile findFile(VirtualFile file) {
    return file.isDirectory() ? null : new PsiFile(project, file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return file.isDirectory() ? new PsiDirectory(file) : null;
  }
}
