package com.dravolin.importer

/**
 * Progress of a capture: phase, counters and flags observed by the in-page
 * monitor. It carries no captured URL.
 */
data class CaptureStatus(
    val phase: CapturePhase = CapturePhase.IDLE,
    val game: String = "",
    val remainingSeconds: Int = 0,
    val sawWebView: Boolean = false,
    val sawDomain: Boolean = false,
    val sawAuthkeyMarker: Boolean = false,
    val extensionsLeft: Int = 2,
    /** Which supported game the in-page detector last saw. */
    val detectedGame: String = "",
)
