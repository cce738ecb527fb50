// Stand-in for the IDE's structural search matcher. It searches the files of the options' file type under
// the project folder with the pattern as a template: each $name$ matches one token (a PHP variable, a name,
// a number or a quoted string), whitespace matches any whitespace or none, the rest matches literally.
package com.intellij.structuralsearch;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.structuralsearch.plugin.util.CollectingMatchResultSink;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Matcher {
  private static final Pattern TEMPLATE_PART = Pattern.compile("\\$\\w+\\$|\\s+|[^$\\s]+|\\$");
  private static final String TOKEN = "(?:\\$\\w+|[A-Za-z_\\\\][\\w\\\\]*|\\d+(?:\\.\\d+)?|'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\")";

  private final Project project;
  private final MatchOptions options;

  public Matcher(Project project, MatchOptions options) {
    this.project = project;
    this.options = options;
  }

  public void findMatches(CollectingMatchResultSink sink) {
    Pattern pattern = compile(options.getSearchPattern());
    String extension = "." + options.getFileType().getDefaultExtension();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(Path.of(project.getBasePath()))) {
      files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(extension)).sorted().toList();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (Path path : files) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(path);
      PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      java.util.regex.Matcher found = pattern.matcher(FileDocumentManager.getInstance().getDocument(file).getText());
      while (found.find()) {
        sink.newMatch(new MatchResult(found.group(), new PsiElement(psiFile, found.start())));
      }
    }
  }

  /**
   * Each $name$ becomes its own token pattern, so $a$ == $a$ also finds $x == $y, though
   * IntelliJ's structural search makes a repeated variable match the same text; spacing also
   * counts inside a run of non-space text, so foo(1,2) misses foo(1, 2), which the IDE, comparing
   * syntax, finds.
   */
  private static Pattern compile(String template) {
    if (template.isBlank()) throw new MalformedPatternException("The search template is empty");
    StringBuilder regex = new StringBuilder();
    java.util.regex.Matcher part = TEMPLATE_PART.matcher(template.strip());
    while (part.find()) {
      String text = part.group();
      if (text.isBlank()) regex.append("\\s*");
      else if (text.length() > 2 && text.startsWith("$") && text.endsWith("$")) regex.append(TOKEN);
      else regex.append(Pattern.quote(text));
    }
    return Pattern.compile(regex.toString());
  }
}
