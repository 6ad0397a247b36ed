package com.dravolin.importer

/**
 * IDLE is the CaptureStatus default and the state after clear.
 */
enum class CapturePhase {
    IDLE,
    LISTENING,
    WRONG_GAME,
    FOUND,
    TIMED_OUT,
    FAILED,
    STOPPED,
}
