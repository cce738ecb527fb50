// Stand-in for the IDE's QuickFixWrapper: a LocalQuickFix as an IntentionAction, started in a write action.
package com.intellij.codeInspection.ex;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/**
 * Unlike the IDE's wrapper, it keeps no problem descriptor and always starts in a write action.
 */
public class QuickFixWrapper implements IntentionAction {
  private final LocalQuickFix fix;

  public QuickFixWrapper(LocalQuickFix fix) {
    this.fix = fix;
  }

  public static LocalQuickFix unwrap(IntentionAction action) {
    return action instanceof QuickFixWrapper wrapper ? wrapper.fix : null;
  }

  @Override
  public String getText() {
    return fix.getName();
  }

  @Override
  public String getFamilyName() {
    return fix.getFamilyName();
  }

  @Override
  public void invoke(Project project, Object editor, PsiFile file) {
    fix.applyFix(project, file);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
