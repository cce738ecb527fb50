// Stand-in for the IDE's Module: the host's project has one.
package com.intellij.openapi.module;

public class Module {
}
