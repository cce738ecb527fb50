// Stand-in for the IDE's LocalFileSystem: finds a VirtualFile for an existing path.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByNioFile(Path path) {
    return Files.exists(path) ? new VirtualFile(path) : null;
  }

  /** There is no cached state to refresh: the disk is read at once. */
  public VirtualFile refreshAndFindFileByNioFile(Path path) {
    return findFileByNioFile(path);
  }
}
