// Stand-in for the IDE's DataContext: data by key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  Object getData(String dataId);
}
