// Stand-in for the IDE's LocalQuickFix: a fix for one problem in a file.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface LocalQuickFix {
  String getName();

  String getFamilyName();

  default boolean availableInBatchMode() {
    return true;
  }

  void applyFix(Project project, PsiFile file);
}
