package com.dravolin.importer

/** Where a submitted import is, as surfaced to the UI. */
enum class TransferPhase {
  IDLE,
  SUBMITTING,
  RUNNING,
  SUCCESS,
  FAILED,
  /**
   * UNKNOWN is separate from FAILED, and consumers must handle it explicitly.
   */
  UNKNOWN
}
