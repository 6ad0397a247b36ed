package com.dravolin.importer

/** Pure recovery state transitions, kept separate from Context side effects. */
internal object AdbRecoveryPolicy {
    enum class StartAction { START, WAIT_FOR_PROBE, SHOW_UNAVAILABLE }
    enum class WatchAction { NONE, MARK_UNAVAILABLE, RESTART_CHECK, REPROBE }

    fun showHelp(savedPair: Boolean, connection: AdbConnection, busy: Busy): Boolean =
        savedPair && connection == AdbConnection.UNAVAILABLE && busy == Busy.NONE

    /**
     * A null port fails the range check.
     */
    fun canCapture(connection: AdbConnection, port: Int?): Boolean =
        connection == AdbConnection.CONNECTED && port in 1..65_535

    /**
     * For example " 5555 " gives 5555; "0", "70000" or "abc" give null.
     */
    fun parsePort(raw: String): Int? = raw.trim().toIntOrNull()?.takeIf { it in 1..65_535 }

    /** Editing a port starts a check for valid input and can only mean unavailable otherwise. */
    fun connectionAfterPortEdit(raw: String): AdbConnection =
        if (parsePort(raw) != null) AdbConnection.CHECKING else AdbConnection.UNAVAILABLE

    /** A successful probe marks the connection; a failed one leaves the current state unchanged. */
    fun connectionAfterProbe(current: AdbConnection, connected: Boolean): AdbConnection =
        if (connected) AdbConnection.CONNECTED else current

    /** A pending check times out to unavailable only while a refresh is allowed. */
    fun connectionAfterTimeout(current: AdbConnection, busy: Busy): AdbConnection =
        if (current == AdbConnection.CHECKING && canRefresh(busy)) AdbConnection.UNAVAILABLE else current

    /**
     * A pairing in progress still allows a refresh; any other busy state blocks it.
     */
    fun canRefresh(busy: Busy): Boolean = busy == Busy.NONE || busy == Busy.PAIR

    /** Waits for a pending check only when linked to it; otherwise starts or reports unavailable. */
    fun startAction(connection: AdbConnection, port: Int?, linked: Boolean): StartAction = when {
        // Order matters: canCapture needs CONNECTED, so a CHECKING state that is not linked falls
        // through to SHOW_UNAVAILABLE.
        connection == AdbConnection.CHECKING && linked -> StartAction.WAIT_FOR_PROBE
        canCapture(connection, port) -> StartAction.START
        else -> StartAction.SHOW_UNAVAILABLE
    }

    /** Only a known-off setting skips the probe; anything else requires a check. */
    fun connectionAtRefresh(rawSetting: Int): AdbConnection =
        if (wirelessDebuggingKnownOff(rawSetting)) AdbConnection.UNAVAILABLE else AdbConnection.CHECKING

    /** Decides how to react to a change of the wireless debugging setting. */
    fun watchAction(setting: Int, previousSetting: Int, connection: AdbConnection): WatchAction =
        when {
            // Known off wins even over CONNECTED; if already UNAVAILABLE, nothing changes.
            wirelessDebuggingKnownOff(setting) ->
                if (connection == AdbConnection.UNAVAILABLE) WatchAction.NONE
                else WatchAction.MARK_UNAVAILABLE
            // While connected, any change that is not known off is ignored.
            connection == AdbConnection.CONNECTED -> WatchAction.NONE
            // Turned on after being known off: start a fresh check.
            wirelessDebuggingKnownOff(previousSetting) -> WatchAction.RESTART_CHECK
            else -> WatchAction.REPROBE
        }

    /**
     * An explicit repair request always shows the steps, even when connected.
     */
    fun showPairingSteps(connection: AdbConnection, savedPair: Boolean, repairRequested: Boolean): Boolean =
        repairRequested || (!savedPair && connection != AdbConnection.CONNECTED)

    fun shouldNotifyPaired(pairingPending: Boolean, wasPaired: Boolean): Boolean =
        pairingPending || !wasPaired

    /**
     * Step numbering shifts by one when the developer options step comes first.
     */
    fun wifiStepNumber(developerOptionsWereDisabled: Boolean): Int =
        if (developerOptionsWereDisabled) 2 else 1

    /** Only an explicit 0 counts as known off. */
    fun wirelessDebuggingKnownOff(rawSetting: Int): Boolean = rawSetting == 0
}
