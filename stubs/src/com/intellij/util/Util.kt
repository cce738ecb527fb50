// Stand-in for the IDE's com.intellij.util helpers: the application and file masks.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.util.regex.Pattern

val application: Application
  get() = ApplicationManager.getApplication()

object PatternUtil {
  /** A glob: `*` is any text, `?` one character, the rest literal. */
  fun fromMask(mask: String, flags: Int): Pattern =
    Pattern.compile(mask.split("*").joinToString(".*") { part ->
      part.split("?").joinToString(".") { if (it.isEmpty()) "" else Pattern.quote(it) }
    }, flags)
}
