// Stand-in for the IDE's ProcessOutput: a finished command's exit code and output.
package com.intellij.execution.process;

public class ProcessOutput {
  private final int exitCode;
  private final String stdout;
  private final String stderr;

  public ProcessOutput(int exitCode, String stdout, String stderr) {
    this.exitCode = exitCode;
    this.stdout = stdout;
    this.stderr = stderr;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }
}
