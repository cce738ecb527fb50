// Stand-in for the IDE's AnAction.
package com.intellij.openapi.actionSystem;

/**
 * Unlike the IDE's, actions here have no update method.
 */
public abstract class AnAction {
  private final Presentation templatePresentation;

  protected AnAction(String text, String description) {
    templatePresentation = new Presentation(text, description);
  }

  public Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public abstract void actionPerformed(AnActionEvent e);
}
