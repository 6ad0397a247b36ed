package com.dravolin.importer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hands one detected link over to its consumer. The link is kept in process
 * memory only, until it is consumed or cleared.
 */
object CaptureBus {
    private val mutableState = MutableStateFlow(CaptureStatus())
    val state: StateFlow<CaptureStatus> = mutableState
    /**
     * The link is kept outside the StateFlow so observers of state never receive it.
     */
    private var secretLink: String? = null

    @Synchronized
    fun start(game: String) {
        // A new capture discards any earlier link. The window starts at 600 seconds with two
        // extensions.
        secretLink = null
        mutableState.value = CaptureStatus(
            phase = CapturePhase.LISTENING,
            game = game,
            remainingSeconds = (CaptureWindow.SEGMENT_MS / 1000).toInt(),
            extensionsLeft = 2,
        )
    }

    /** Status-only publish: never alters the captured link. */
    @Synchronized
    fun update(status: CaptureStatus) {
        mutableState.value = status
    }

    /**
     * The link and its FOUND status are set under one lock, so readers never see one without the
     * other.
     */
    @Synchronized
    fun found(game: String, link: String, status: CaptureStatus) {
        // The bus must never carry a link that does not belong to the game.
        if (!GachaLinkDetector.accepts(link, game)) return
        secretLink = link
        mutableState.value = status.copy(
            phase = CapturePhase.FOUND, remainingSeconds = 0
        )
    }

    @Synchronized
    fun hasLink(game: String): Boolean =
        mutableState.value.phase == CapturePhase.FOUND &&
            mutableState.value.game == game &&
            secretLink != null

    @Synchronized
    fun consume(game: String): String? {
        // consume hands the link out once. Phase stays FOUND, but a second call returns null.
        if (mutableState.value.phase != CapturePhase.FOUND ||
            mutableState.value.game != game
        ) return null
        return secretLink.also {
            secretLink = null
        }
    }

    @Synchronized
    fun clear() {
        secretLink = null
        mutableState.value = CaptureStatus()
    }
}
