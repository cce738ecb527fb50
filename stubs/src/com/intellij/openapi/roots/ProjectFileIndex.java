// Stand-in for the IDE's ProjectFileIndex: files inside the project folder belong to its one module.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.file.Path;

public class ProjectFileIndex {
  private final Path root;
  private final Module module = new Module();

  private ProjectFileIndex(Path root) {
    this.root = root.toAbsolutePath().normalize();
  }

  public static ProjectFileIndex getInstance(Project project) {
    return new ProjectFileIndex(Path.of(project.getBasePath()));
  }

  public Module getModuleForFile(VirtualFile file) {
    return file.toNioPath().startsWith(root) ? module : null;
  }
}
