/*
 * The states that a PairingStatus can report, starting at IDLE.
 */
package com.dravolin.importer

enum class PairingPhase {
  IDLE,
  WAITING_PORT,
  WAITING_CODE,
  PAIRING,
  SUCCESS,
  FAILED,
  STOPPED,
  TIMED_OUT
}
