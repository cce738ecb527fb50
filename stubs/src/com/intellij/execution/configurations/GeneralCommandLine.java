// Stand-in for the IDE's GeneralCommandLine: an executable, its parameters and working directory.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the IDE's, it ignores the parent environment type, so processes get this JVM's
 * environment rather than a console shell's.
 */
public class GeneralCommandLine {
  private final List<String> command = new ArrayList<>(List.of(""));
  private Path workingDirectory;

  /** The host's commands always inherit its own environment. */
  public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
    return this;
  }

  public GeneralCommandLine withExePath(String exePath) {
    command.set(0, exePath);
    return this;
  }

  public GeneralCommandLine withParameters(String... parameters) {
    command.addAll(List.of(parameters));
    return this;
  }

  public GeneralCommandLine withWorkingDirectory(Path workingDirectory) {
    this.workingDirectory = workingDirectory;
    return this;
  }

  public Process createProcess() throws ExecutionException {
    try {
      return new ProcessBuilder(command).directory(workingDirectory == null ? null : workingDirectory.toFile()).start();
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  public enum ParentEnvironmentType { CONSOLE }
}
