/*
 * After a delay of mins minutes, closes an open player and notes why.
 */
package com.solrilia.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runSleepTimer(mins: Int, model: AppViewModel) {
    delay(mins * 60_000L)
    // A cancelled timer or an already closed player skips this step and leaves the state
    // untouched.
    if (isActive && model._state.value.player != null) {
        model.closePlayer()
        model._state.update { it.copy(statusNote = "Sleep timer stopped playback", sleepEndsAtMs = 0L) }
    }
}
