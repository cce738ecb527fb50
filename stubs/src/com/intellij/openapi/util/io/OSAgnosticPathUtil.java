// Stand-in for the IDE's OSAgnosticPathUtil: expands a leading ~ to the user's home.
package com.intellij.openapi.util.io;

public class OSAgnosticPathUtil {
  public static String expandUserHome(String path) {
    return path.startsWith("~/") ? System.getProperty("user.home") + path.substring(1) : path;
  }
}
