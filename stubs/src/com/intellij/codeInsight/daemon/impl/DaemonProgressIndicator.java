// Stand-in for the IDE's DaemonProgressIndicator.
package com.intellij.codeInsight.daemon.impl;

public class DaemonProgressIndicator {
}
