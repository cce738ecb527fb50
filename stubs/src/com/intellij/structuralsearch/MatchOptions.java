// Stand-in for the IDE's structural search options: the pattern and the type of files to search.
package com.intellij.structuralsearch;

import com.intellij.openapi.fileTypes.LanguageFileType;

public class MatchOptions {
  private String searchPattern = "";
  private LanguageFileType fileType;

  public String getSearchPattern() {
    return searchPattern;
  }

  public void setSearchPattern(String searchPattern) {
    this.searchPattern = searchPattern;
  }

  public LanguageFileType getFileType() {
    return fileType;
  }

  public void setFileType(LanguageFileType fileType) {
    this.fileType = fileType;
  }
}
