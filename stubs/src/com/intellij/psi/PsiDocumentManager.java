// Stand-in for the IDE's PsiDocumentManager: documents are written through, so there is nothing to commit.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  public static PsiDocumentManager getInstance(Project project) {
    return INSTANCE;
  }

  public void commitAllDocuments() {
  }
}
