// Stand-in for the IDE's Document: a file's text, with line offsets; edits are written back to the file.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Document {
  private final Path file;
  private String text;
  private List<Integer> lineStarts;

  public Document(Path file) throws IOException {
    this.file = file;
    setText(Files.readString(file));
  }

  private void setText(String text) {
    this.text = text;
    lineStarts = new ArrayList<>(List.of(0));
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') lineStarts.add(i + 1);
    }
  }

  public String getText() {
    return text;
  }

  public String getText(TextRange range) {
    return text.substring(range.getStartOffset(), range.getEndOffset());
  }

  public int getTextLength() {
    return text.length();
  }

  /** A final newline does not start another line. */
  public int getLineCount() {
    return text.endsWith("\n") ? lineStarts.size() - 1 : lineStarts.size();
  }

  public int getLineNumber(int offset) {
    int line = 0;
    while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset) line++;
    return line;
  }

  public int getLineStartOffset(int line) {
    return lineStarts.get(line);
  }

  public int getLineEndOffset(int line) {
    return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
  }

  /**
   * Writes the whole text to the file at once and needs no write action, whereas IntelliJ's
   * Document changes only in memory until saved and must be edited inside a write action.
   */
  public void replaceString(int startOffset, int endOffset, String replacement) {
    setText(text.substring(0, startOffset) + replacement + text.substring(endOffset));
    try {
      Files.writeString(file, text);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
