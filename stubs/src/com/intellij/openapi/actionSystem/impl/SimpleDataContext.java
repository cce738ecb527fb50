// Stand-in for the IDE's SimpleDataContext: a map of data built by key.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Build throws on a null value, which the IDE's builder skips.
 */
public class SimpleDataContext {
  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final Map<String, Object> data = new HashMap<>();

    public <T> Builder add(DataKey<T> key, T value) {
      data.put(key.getName(), value);
      return this;
    }

    public DataContext build() {
      Map<String, Object> copy = Map.copyOf(data);
      return copy::get;
    }
  }
}
