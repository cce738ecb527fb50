package com.intellij.php.mcp.toolsets

import java.util.Comparator

class PhpProjectContextToolsetGetComposerDependenciesComparator<T> : Comparator<PhpProjectContextToolset.ComposerPackage> {
  /**
   * Orders by name only; packages with equal names compare as equal.
   */
  override fun compare(a: PhpProjectContextToolset.ComposerPackage, b: PhpProjectContextToolset.ComposerPackage): Int = compareValues(a.name, b.name)
}
