// Stand-in for the IDE's ProjectManager: the projects that the host opened.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> projects = new CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  /**
   * No project is ever closed in this stub, so every opened one stays listed.
   */
  public Project[] getOpenProjects() {
    return projects.toArray(new Project[0]);
  }

  public Project openProject(String basePath) {
    Project project = new Project(basePath);
    projects.add(project);
    return project;
  }
}
