// Stand-in for the PHP plugin's project configuration: the interpreter is the `php` found on PATH, and its
// runtime information comes from running it once.
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class PhpProjectConfigurationFacade {
  public static final String PHP_EXECUTABLE = "php";
  /** The level a project without an interpreter gets. */
  private static final String DEFAULT_LANGUAGE_LEVEL = "8.4";
  private static final String INFO_SCRIPT =
    "echo PHP_VERSION, \"\\n\", PHP_MAJOR_VERSION, '.', PHP_MINOR_VERSION, '.', PHP_RELEASE_VERSION, \"\\n\", " +
    "implode(',', array_unique(array_merge(get_loaded_extensions(), get_loaded_extensions(true)))), \"\\n\", " +
    "(string)php_ini_loaded_file(), \"\\n\", str_replace(\",\\n\", ', ', trim((string)php_ini_scanned_files())), \"\\n\", " +
    "(string)phpversion('xdebug'), \"\\n\";";

  private final PhpInterpreter interpreter;
  private PhpInfo phpInfo;

  PhpProjectConfigurationFacade(Project project) {
    String path = System.getenv("PATH");
    interpreter = path == null ? null : Arrays.stream(path.split(File.pathSeparator))
      .map(dir -> Path.of(dir, PHP_EXECUTABLE))
      .filter(Files::isExecutable)
      .findFirst()
      .map(php -> new PhpInterpreter(php.toAbsolutePath()))
      .orElse(null);
  }

  public static PhpProjectConfigurationFacade getInstance(Project project) {
    return project.getService(PhpProjectConfigurationFacade.class);
  }

  public PhpInterpreter getInterpreter() {
    return interpreter;
  }

  /**
   * The level follows the interpreter's major and minor version, so 8.3.12 gives 8.3, and is 8.4
   * without one; in PhpStorm the language level is a project setting of its own.
   */
  public PhpLanguageLevel getLanguageLevel() {
    PhpInfo info = getPhpInfo();
    if (info == null) return new PhpLanguageLevel(DEFAULT_LANGUAGE_LEVEL);
    String[] parts = info.getShortVersion().split("\\.");
    return new PhpLanguageLevel(parts[0] + "." + parts[1]);
  }

  /** Runs the interpreter the first time it is asked; null without an interpreter or when it fails. */
  public synchronized PhpInfo getPhpInfo() {
    if (phpInfo == null && interpreter != null) {
      try {
        Process process = new ProcessBuilder(interpreter.getPathToPhpExecutable(), "-r", INFO_SCRIPT).start();
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        if (process.waitFor() == 0 && lines.size() == 6) {
          List<PhpDebuggerInfo> debuggers = lines.get(5).isEmpty() ? List.of() : List.of(new PhpDebuggerInfo("Xdebug", lines.get(5)));
          phpInfo = new PhpInfo(lines.get(0), lines.get(1), List.of(lines.get(2).split(",")), lines.get(3), lines.get(4), debuggers);
        }
      }
      catch (IOException e) {
        return null;
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return phpInfo;
  }

  public class PhpInterpreter {
    private final Path executable;

    PhpInterpreter(Path executable) {
      this.executable = executable;
    }

    /**
     * The name is built from the version, as "PHP 8.3.12", or is just php, whereas PhpStorm
     * interpreters carry the name given to them in settings.
     */
    public String getName() {
      PhpInfo info = getPhpInfo();
      return info == null ? PHP_EXECUTABLE : "PHP " + info.getShortVersion();
    }

    /** The folder above the executable's bin folder. */
    public String getHomePath() {
      Path bin = executable.getParent();
      return bin.getParent() == null ? bin.toString() : bin.getParent().toString();
    }

    public String getPathToPhpExecutable() {
      return executable.toString();
    }

    /**
     * Always false here, while PhpStorm also has remote interpreters, such as ones over SSH or in
     * Docker.
     */
    public boolean isRemote() {
      return false;
    }

    public boolean isProjectLevel() {
      return false;
    }

    /**
     * Only Xdebug is looked for, so a Zend Debugger is never reported, as PhpStorm would report
     * it.
     */
    public String getDebuggerId() {
      PhpInfo info = getPhpInfo();
      return info == null || info.getDebuggers().isEmpty() ? null : info.getDebuggers().get(0).getDebugger();
    }
  }

  public static class PhpLanguageLevel {
    private final String versionString;

    PhpLanguageLevel(String versionString) {
      this.versionString = versionString;
    }

    public String getVersionString() {
      return versionString;
    }
  }

  public record PhpDebuggerInfo(String getDebugger, String getDebuggerVersion) {
  }

  public static class PhpInfo {
    private final String version;
    private final String shortVersion;
    private final List<String> loadedExtensions;
    private final String configurationFile;
    private final String additionalPhpIni;
    private final List<PhpDebuggerInfo> debuggers;

    PhpInfo(String version, String shortVersion, List<String> loadedExtensions, String configurationFile,
            String additionalPhpIni, List<PhpDebuggerInfo> debuggers) {
      this.version = version;
      this.shortVersion = shortVersion;
      this.loadedExtensions = loadedExtensions;
      this.configurationFile = configurationFile;
      this.additionalPhpIni = additionalPhpIni;
      this.debuggers = debuggers;
    }

    public String getVersion() {
      return version;
    }

    public String getShortVersion() {
      return shortVersion;
    }

    public List<String> getLoadedExtensions() {
      return loadedExtensions;
    }

    public String getConfigurationFile() {
      return configurationFile;
    }

    public String getAdditionalPhpIni() {
      return additionalPhpIni;
    }

    public List<PhpDebuggerInfo> getDebuggers() {
      return debuggers;
    }
  }
}
