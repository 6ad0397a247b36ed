package com.dravolin.importer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Playback state for one guide video. */
internal class GuidePlaybackSession {
    /**
     * Seeks and player samples share this one holder, so a pending seek keeps samples from moving
     * the position.
     */
    val position = GuideSeekPosition()

    /** Duration in milliseconds. */
    var durationMs by mutableStateOf(0)

    /** Whether the player should be playing. */
    var wantsPlayback by mutableStateOf(true)

    /** Whether playback has failed. */
    var failed by mutableStateOf(false)

    /** Diagnostic code for the current failure. */
    var errorCode by mutableStateOf("")
}
