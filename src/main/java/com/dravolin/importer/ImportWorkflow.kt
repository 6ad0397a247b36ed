/*
 * Turns an import status reply from the server into a TransferStatus for the app and picks the
 * text shown when an import fails. A JSON reply is first read into an ImportStatusSnapshot, and
 * transferStatusFromSnapshot then maps its state to a phase and clamps its counters. Fields that
 * only make sense after a finished import, such as the profile UID and the mismatch flag, are
 * blanked unless the state is "success".
 */
package com.dravolin.importer

import android.content.Context
import org.json.JSONObject

/**
 * Progress is held below 100 until the state is "success", which forces it to 100: running with
 * 150 gives 99, running with -5 gives 0, success with 40 gives 100. Unknown state strings map to
 * UNKNOWN, and counts below zero become 0.
 */
fun transferStatusFromSnapshot(
    game: String,
    uploadId: String,
    snapshot: ImportStatusSnapshot,
) = TransferStatus(
    phase = when (snapshot.state) {
        "running" -> TransferPhase.RUNNING
        "success" -> TransferPhase.SUCCESS
        "failed" -> TransferPhase.FAILED
        else -> TransferPhase.UNKNOWN
    },
    game = game,
    progress = if (snapshot.state == "success") 100 else snapshot.progress.coerceIn(0, 99),
    imported = snapshot.imported.coerceAtLeast(0),
    profileUid = snapshot.gameUid.takeIf { snapshot.state == "success" }.orEmpty(),
    failureReason = snapshot.errorReason.takeIf {
        // Any reason outside these three, including an empty one, becomes an empty failureReason,
        // so later code only sees known reasons.
        it in setOf("invalidAuthkey", "rateLimit", "processingError")
    }.orEmpty(),
    uploadId = uploadId,
    skipped = snapshot.skipped.coerceAtLeast(0),
    errors = snapshot.errors.coerceAtLeast(0),
    total = snapshot.total.coerceAtLeast(0),
    totalInAccount = snapshot.totalInAccount?.takeIf { snapshot.state == "success" && it >= 0 },
    progressMessage = snapshot.message.take(200),
    currentItem = snapshot.currentItem.take(160),
    uidMismatch = snapshot.state == "success" && snapshot.uidMismatch,
    expectedUid = snapshot.expectedGameUid
        .takeIf { snapshot.state == "success" && snapshot.uidMismatch }
        .orEmpty(),
)

/**
 * Missing keys read as empty strings, 0 or false through the opt* getters, so an empty reply gives
 * state "" and therefore the UNKNOWN phase.
 */
fun transferStatusFromReply(
    game: String,
    uploadId: String,
    reply: JSONObject,
) = transferStatusFromSnapshot(
    game = game,
    uploadId = uploadId,
    snapshot = ImportStatusSnapshot(
        state = reply.optString("state"),
        progress = reply.optInt("progress"),
        imported = reply.optInt("imported"),
        skipped = reply.optInt("skipped"),
        errors = reply.optInt("errors"),
        total = reply.optInt("total"),
        totalInAccount = reply.takeIf { it.has("totalInAccount") && !it.isNull("totalInAccount") }
            ?.optInt("totalInAccount")
            ?.takeIf { it >= 0 },
        message = reply.optString("message"),
        currentItem = reply.optString("currentItem"),
        gameUid = reply.optString("gameUid"),
        errorReason = reply.optString("errorReason"),
        uidMismatch = reply.optBoolean("uidMismatch", false),
        expectedGameUid = reply.optString("expectedGameUid"),
    ),
)

/**
 * Only "invalidAuthkey" gets its own message; every other reason, including "", falls back to the
 * generic failed text.
 */
fun importFailureMessage(context: Context, reason: String): String =
    context.getString(
        if (reason == "invalidAuthkey") R.string.import_key_expired else R.string.status_failed,
    )
