/*
 * Publishes the latest PairingStatus as a read-only StateFlow. update replaces it, and collectors
 * see only the newest value.
 */
package com.dravolin.importer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PairingBus {
  private val mutableState = MutableStateFlow(PairingStatus())
  val state: StateFlow<PairingStatus> = mutableState

  fun update(value: PairingStatus) {
    mutableState.value = value
  }
}
