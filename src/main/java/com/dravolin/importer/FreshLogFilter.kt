package com.dravolin.importer

/**
 * Keeps only log lines whose leading epoch timestamp (seconds plus fraction) is at or after
 * the given start time. Lines without such a timestamp are dropped.
 */
internal object FreshLogFilter {
    private val epochPrefix = Regex("^\\s*(\\d+)\\.(\\d+)")

    fun since(log: String, startedAtMillis: Long): String =
        log.lineSequence()
            .filter { line ->
                val match = epochPrefix.find(line) ?: return@filter false
                val seconds = match.groupValues[1].toLongOrNull() ?: return@filter false
                val milliseconds = match.groupValues[2].padEnd(3, '0').take(3).toLongOrNull() ?: return@filter false
                seconds * 1000L + milliseconds >= startedAtMillis
            }
            .joinToString("\n")
}
