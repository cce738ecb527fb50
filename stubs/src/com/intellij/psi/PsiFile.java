// Stand-in for the IDE's PsiFile: a project file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiElement {
  private final Project project;
  private final VirtualFile virtualFile;

  PsiFile(Project project, VirtualFile virtualFile) {
    super(null, 0);
    this.project = project;
    this.virtualFile = virtualFile;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  public Project getProject() {
    return project;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }
}
