// Stand-in for the IDE's FileDocumentManager: a file's Document, read from disk.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /**
   * Reads a new Document from disk on each call, unlike IntelliJ, which keeps one Document per
   * file.
   */
  public Document getDocument(VirtualFile file) {
    try {
      return file.isDirectory() ? null : new Document(file.toNioPath());
    }
    catch (IOException e) {
      return null;
    }
  }
}
