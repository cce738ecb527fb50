// Stand-in for the IDE's process helper: waits for the exit without blocking a coroutine thread.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun Process.awaitExit(): Int = runInterruptible(Dispatchers.IO) { waitFor() }
