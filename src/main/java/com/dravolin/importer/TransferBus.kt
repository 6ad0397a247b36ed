/*
 * Keeps the current TransferStatus in a StateFlow exposed read-only. set replaces it and clear
 * resets it to a default TransferStatus. Both are synchronized on the object.
 */
package com.dravolin.importer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide import transfer state.
 */
object TransferBus {
  private val mutableState = MutableStateFlow(TransferStatus())
  val state: StateFlow<TransferStatus> = mutableState

  @Synchronized
  fun set(value: TransferStatus) {
    mutableState.value = value
  }

  @Synchronized
  fun clear() {
    mutableState.value = TransferStatus()
  }
}
