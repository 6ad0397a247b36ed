/*
 * Immutable snapshot of a transfer's state, where every field has a default, so TransferStatus()
 * describes an idle transfer with zero counts, empty text and a null account total.
 */
package com.dravolin.importer

data class TransferStatus(
    val phase: TransferPhase = TransferPhase.IDLE,
    val game: String = "",
    val progress: Int = 0,
    val imported: Int = 0,
    val profileUid: String = "",
    val failureReason: String = "",
    val uploadId: String = "",
    val skipped: Int = 0,
    val errors: Int = 0,
    val total: Int = 0,
    val totalInAccount: Int? = null,
    val progressMessage: String = "",
    val currentItem: String = "",
    val uidMismatch: Boolean = false,
    val expectedUid: String = ""
)
