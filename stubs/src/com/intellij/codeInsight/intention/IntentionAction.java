// Stand-in for the IDE's IntentionAction.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  String getText();

  String getFamilyName();

  /** The editor is always null in the host. */
  void invoke(Project project, Object editor, PsiFile file);

  boolean startInWriteAction();

  /** None of the host's fixes is a mod command. */
  default Object asModCommandAction() {
    return null;
  }
}
