// Stand-in for the IDE's progress helper: runs its block.
package com.intellij.openapi.progress

import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator
import kotlinx.coroutines.Job

fun <T> jobToIndicator(job: Job, indicator: DaemonProgressIndicator, action: () -> T): T = action()
