// Stand-in for the IDE's DaemonCodeAnalyzerImpl, running the host's two plain inspections: PHP syntax
// errors from `php -l`, and trailing whitespace with a quick fix that removes it.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.HighlightInfo.IntentionActionDescriptor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ex.QuickFixWrapper;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzer {
  private static final Pattern PHP_ERROR = Pattern.compile("error:\\s+(.+?) in .+ on line (\\d+)");
  private static final Pattern TRAILING_WHITESPACE = Pattern.compile("[ \\t]+$", Pattern.MULTILINE);

  /**
   * indicator is ignored here, so nothing checks for cancellation, unlike IntelliJ, whose passes
   * run under that indicator and stop when it is canceled.
   */
  public List<HighlightInfo> runMainPasses(PsiFile file, Document document, DaemonProgressIndicator indicator) {
    List<HighlightInfo> infos = new ArrayList<>();
    Matcher error = PHP_ERROR.matcher(lint(file));
    if (error.find()) {
      int line = Math.max(0, Math.min(Integer.parseInt(error.group(2)), document.getLineCount()) - 1);
      infos.add(new HighlightInfo(HighlightSeverity.ERROR, document.getLineStartOffset(line),
                                  document.getLineEndOffset(line), error.group(1), List.of()));
    }
    Matcher whitespace = TRAILING_WHITESPACE.matcher(document.getText());
    while (whitespace.find()) {
      var fix = new QuickFixWrapper(new RemoveTrailingWhitespaceFix(document.getLineNumber(whitespace.start())));
      infos.add(new HighlightInfo(HighlightSeverity.WEAK_WARNING, whitespace.start(), whitespace.end(),
                                  "Trailing whitespace", List.of(new IntentionActionDescriptor(fix, null))));
    }
    return infos;
  }

  /** The output of `php -l` on the file; empty when php cannot run. */
  private static String lint(PsiFile file) {
    try {
      Process process = new ProcessBuilder("php", "-l", file.getVirtualFile().getPath()).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      process.waitFor();
      return output;
    }
    catch (IOException e) {
      return "";
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return "";
    }
  }

  private record RemoveTrailingWhitespaceFix(int line) implements LocalQuickFix {
    @Override
    public String getName() {
      return "Remove trailing whitespace";
    }

    @Override
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(Project project, PsiFile file) {
      Document document = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
      int start = document.getLineStartOffset(line);
      int end = document.getLineEndOffset(line);
      document.replaceString(start, end, document.getText().substring(start, end).stripTrailing());
    }
  }
}
