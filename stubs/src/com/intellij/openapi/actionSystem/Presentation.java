// Stand-in for the IDE's Presentation: an action's text and description.
package com.intellij.openapi.actionSystem;

public class Presentation {
  private final String text;
  private final String description;

  public Presentation(String text, String description) {
    this.text = text;
    this.description = description;
  }

  public String getText() {
    return text;
  }

  public String getDescription() {
    return description;
  }
}
