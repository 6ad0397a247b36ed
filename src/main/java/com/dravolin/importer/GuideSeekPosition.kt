package com.dravolin.importer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Playback position holder.
 *
 * A seek stays pending until [seekCompleted] is called; position samples taken meanwhile are
 * ignored so they cannot snap the position back.
 */
internal class GuideSeekPosition {
    var milliseconds by mutableIntStateOf(0)
        private set

    var pending by mutableStateOf(false)
        private set

    fun seekTo(position: Int) {
        // Negative targets clamp to zero; seekTo(-500) stores 0 and still marks the seek pending.
        milliseconds = position.coerceAtLeast(0)
        pending = true
    }

    /**
     * Until this runs, every sample is dropped and the position stays at the seek target.
     */
    fun seekCompleted() {
        pending = false
    }

    fun sample(position: Int) {
        if (!pending) milliseconds = position.coerceAtLeast(0)
    }
}
