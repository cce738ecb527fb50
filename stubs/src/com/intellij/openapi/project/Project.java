// Stand-in for the IDE's Project: the opened folder, with its project-level services.
package com.intellij.openapi.project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Project {
  private final String basePath;
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

  Project(String basePath) {
    this.basePath = basePath;
  }

  public String getBasePath() {
    return basePath;
  }

  /** Creates a project service once, passing the project to its constructor. */
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.computeIfAbsent(serviceClass, c -> {
      try {
        var constructor = c.getDeclaredConstructor(Project.class);
        constructor.setAccessible(true);
        return constructor.newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + c.getName(), e);
      }
    }));
  }
}
