// Stand-in for the IDE's coroutine helpers: the EDT dispatcher and read actions.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing

/** The host has no write lock to wait for: the block runs at once. */
suspend fun <T> readAction(action: () -> T): T = action()
