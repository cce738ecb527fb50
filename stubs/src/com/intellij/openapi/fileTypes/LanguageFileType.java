// Stand-in for the IDE's LanguageFileType: a kind of file, known by its extension.
package com.intellij.openapi.fileTypes;

public abstract class LanguageFileType {
  public abstract String getDefaultExtension();
}
