// Stand-in for the IDE's ExecUtil: runs a command to its end, or kills it at the timeout.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the IDE's, a timed-out run is killed and reported with its exit code only, with no
 * timeout flag on the output.
 */
public class ExecUtil {
  public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutInMilliseconds)
    throws ExecutionException {
    Process process = commandLine.createProcess();
    CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
    try {
      if (!process.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor();
      return new ProcessOutput(process.exitValue(), stdout.join(), stderr.join());
    }
    catch (InterruptedException e) {
      process.destroyForcibly();
      throw new ExecutionException("Interrupted", e);
    }
  }

  private static String read(InputStream stream) {
    try {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }
}
