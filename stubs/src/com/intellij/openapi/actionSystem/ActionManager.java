// Stand-in for the IDE's ActionManager, holding the host's own actions: TogglePresentationMode, ReformatCode
// (a plain formatter that strips trailing whitespace) and the group CodeMenu.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Unlike the IDE's, it knows only these three actions, so any other id gives null from getAction
 * and never appears in getActionIdList; its ReformatCode only strips trailing spaces and tabs,
 * follows no code style, and writes files straight to disk rather than through the editor's
 * documents.
 */
public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new LinkedHashMap<>();

  private ActionManager() {
    actions.put("TogglePresentationMode", new TogglePresentationMode());
    actions.put("CodeMenu", new ActionGroup("Code", "Code menu"));
    actions.put("ReformatCode", new ReformatCode());
  }

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public List<String> getActionIdList(String idPrefix) {
    return actions.keySet().stream().filter(id -> id.startsWith(idPrefix)).toList();
  }

  public boolean isGroup(String actionId) {
    return actions.get(actionId) instanceof ActionGroup;
  }

  public AnAction getAction(String actionId) {
    return actions.get(actionId);
  }

  private static class TogglePresentationMode extends ToggleAction {
    private boolean presentationMode;

    TogglePresentationMode() {
      super("Toggle Presentation Mode", "Toggle presentation mode on or off");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return presentationMode;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      presentationMode = state;
    }
  }

  private static class ReformatCode extends AnAction {
    ReformatCode() {
      super("Reformat Code", "Reformat the selected files or folders");
    }

    /** Strips trailing whitespace in the given files, and in every file under the folders of the IDE view. */
    @Override
    public void actionPerformed(AnActionEvent e) {
      List<Path> files = new ArrayList<>();
      VirtualFile[] virtualFiles = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
      if (virtualFiles != null) {
        for (VirtualFile file : virtualFiles) {
          if (!file.isDirectory()) files.add(file.toNioPath());
        }
      }
      IdeView view = e.getData(LangDataKeys.IDE_VIEW);
      try {
        if (view != null) {
          for (PsiDirectory directory : view.getDirectories()) {
            try (Stream<Path> walk = Files.walk(directory.getVirtualFile().toNioPath())) {
              walk.filter(Files::isRegularFile).forEach(files::add);
            }
          }
        }
        for (Path file : files) {
          Files.writeString(file, Files.readString(file).replaceAll("(?m)[ \\t]+$", ""));
        }
      }
      catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }
}
