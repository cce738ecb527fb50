// Stand-in for the IDE's DaemonCodeAnalyzer.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.project.Project;

public abstract class DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzer getInstance(Project project) {
    // This stub makes a new instance per call and ignores project; IntelliJ returns the project's
    // service.
    return new DaemonCodeAnalyzerImpl();
  }
}
