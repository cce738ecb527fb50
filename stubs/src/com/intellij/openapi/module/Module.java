// Stand-in for the IDE's Module: the host's project has one, named after its folder.
package com.intellij.openapi.module;

public class Module {
  private final String name;

  public Module(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
