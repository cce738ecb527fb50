// Stand-in for the IDE's VirtualFile: a file or folder on the local disk.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public class VirtualFile {
  private final Path path;

  VirtualFile(Path path) {
    this.path = path.toAbsolutePath().normalize();
  }

  public String getPath() {
    return path.toString();
  }

  public boolean isDirectory() {
    return Files.isDirectory(path);
  }

  public Path toNioPath() {
    return path;
  }
}
