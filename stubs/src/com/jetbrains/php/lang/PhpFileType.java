// Stand-in for the PHP plugin's file type.
package com.jetbrains.php.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;

public class PhpFileType extends LanguageFileType {
  public static final PhpFileType INSTANCE = new PhpFileType();

  @Override
  public String getDefaultExtension() {
    return "php";
  }
}
