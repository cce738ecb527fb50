// Stand-in for the IDE's kinds of action UI.
package com.intellij.openapi.actionSystem;

public enum ActionUiKind { NONE }
