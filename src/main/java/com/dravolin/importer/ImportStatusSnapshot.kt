package com.dravolin.importer

/**
 * Latest status of an import run.
 */
data class ImportStatusSnapshot(
    val state: String,
    val progress: Int = 0,
    val imported: Int = 0,
    val skipped: Int = 0,
    val errors: Int = 0,
    val total: Int = 0,
    val totalInAccount: Int? = null,
    val message: String = "",
    val currentItem: String = "",
    val gameUid: String = "",
    val errorReason: String = "",
    val uidMismatch: Boolean = false,
    val expectedGameUid: String = "",
)
