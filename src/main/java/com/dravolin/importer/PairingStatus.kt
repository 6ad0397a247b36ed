/*
 * A snapshot of pairing progress: a phase, IDLE by default, and an optional port.
 */
package com.dravolin.importer

data class PairingStatus(
  val phase: PairingPhase = PairingPhase.IDLE,
  val port: Int? = null
)
