// Stand-in for the IDE's write command helper: the host has no undo or write lock, so the block runs at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: suspend () -> T): T = action()
