// Stand-in for the IDE's structural search sink that keeps every match.
package com.intellij.structuralsearch.plugin.util;

import com.intellij.structuralsearch.MatchResult;
import java.util.ArrayList;
import java.util.List;

public class CollectingMatchResultSink {
  private final List<MatchResult> matches = new ArrayList<>();

  public void newMatch(MatchResult result) {
    matches.add(result);
  }

  public List<MatchResult> getMatches() {
    return matches;
  }
}
