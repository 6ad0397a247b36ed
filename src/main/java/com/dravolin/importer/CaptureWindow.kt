package com.dravolin.importer

/**
 * Pure accounting for the capture window: one base segment that may be
 * extended manually by one segment at a time, up to a ceiling of three
 * segments.
 */
object CaptureWindow {
    /** One segment. */
    const val SEGMENT_MS = 10 * 60 * 1000L

    /** Absolute ceiling for the whole window (base + two extensions). */
    const val MAX_MS = 3 * SEGMENT_MS

    /**
     * The result is zero once past the deadline and truncated otherwise, so 59,999 ms gives 59.
     */
    fun remainingSeconds(deadline: Long, now: Long): Int =
        ((deadline - now).coerceAtLeast(0L) / 1000L).toInt()

    /** The capped new deadline after one extension press. */
    fun extend(start: Long, deadline: Long): Long =
        (deadline + SEGMENT_MS).coerceAtMost(start + MAX_MS)

    /** Presses left before the hard ceiling. */
    fun extensionsLeft(start: Long, deadline: Long): Int =
        ((start + MAX_MS - deadline).coerceAtLeast(0L) / SEGMENT_MS).toInt()
}
