/*
 * Posts the notifications that follow an import from pairing through capture and upload to its
 * result. Each public method maps one workflow event onto one of two notification ids; most go
 * through show, which builds a high-priority notification and posts it on one of two
 * high-importance channels. Posting any regular notification also removes a pending wrong-game
 * alert. manager recreates both channels on every call, so posting works even if prepare was never
 * called. success builds its own notification that opens the import page, and cancel, needsSite
 * and foundNeedsSite clear both ids.
 */
package com.dravolin.importer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ImportWorkflowNotification {
    /**
     * Android ties a channel's user settings to its id, so a changed id creates a new channel with
     * default settings.
     */
    const val NOTIFICATION_CHANNEL_ID = "gacha_import_alerts_v2"
    private const val WRONG_GAME_CHANNEL = "gacha_wrong_game_alerts_v1"
    const val ACTION_START_CAPTURE = "com.dravolin.importer.FROM_NOTIFICATION_START_CAPTURE"
    /**
     * Posting with an id that is already shown replaces that notification, so each workflow step
     * overwrites the previous one.
     */
    private const val ID = 3025
    private const val WRONG_GAME_ID = 3026

    private fun siteUrl(context: Context, game: String): String = AppLanguage.websiteUrl(context, game)

    /**
     * Each PendingIntent factory uses its own request code, so they do not match one another and
     * FLAG_UPDATE_CURRENT cannot overwrite a different one.
     */
    private fun siteIntent(context: Context, game: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            402,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(siteUrl(context, game))),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The URL comes from AppLanguage.importUrl; null arguments are passed on to it as they are.
     */
    private fun importIntent(
        context: Context,
        game: String,
        uid: String? = null,
        uploadId: String? = null,
        expectedUid: String? = null,
    ): PendingIntent =
        PendingIntent.getActivity(
            context,
            404,
            Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse(AppLanguage.importUrl(context, game, uid, uploadId, expectedUid)),
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Request code 401 is for a plain launch and 403 is for a launch with an action, so the
     * start-capture intent stays separate from the plain one.
     */
    private fun mainIntent(context: Context, action: String? = null): PendingIntent =
        PendingIntent.getActivity(
            context,
            if (action == null) 401 else 403,
            Intent(context, MainActivity::class.java).apply {
                if (action != null) setAction(action)
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and
                // gets the intent, instead of a second copy being stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Creating a channel that already exists only updates its name and description, so repeating
     * this on each call is harmless and keeps both channels present.
     */
    private fun manager(context: Context): NotificationManager =
        context.getSystemService(NotificationManager::class.java).also {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.workflow_notification_channel), NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.getString(R.string.workflow_notification_channel_description)
            channel.enableVibration(true)
            it.createNotificationChannel(channel)
            val alert = NotificationChannel(
                WRONG_GAME_CHANNEL,
                context.getString(R.string.wrong_game_notification_channel),
                NotificationManager.IMPORTANCE_HIGH,
            )
            alert.enableVibration(true)
            it.createNotificationChannel(alert)
        }

    fun prepare(context: Context) {
        manager(context)
    }

    /**
     * The body is customBody if given; otherwise it is the message resource, with the game passed
     * as a format argument when it is not null. Tapping the notification always opens the main
     * screen, while the button runs the given action.
     */
    private fun show(context: Context, title: Int, message: Int, actionLabel: Int, action: PendingIntent, game: String? = null, customBody: String? = null, id: Int = ID, category: String = Notification.CATEGORY_STATUS, channel: String = NOTIFICATION_CHANNEL_ID) {
        val body = customBody ?: if (game == null) context.getString(message) else context.getString(message, game)
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification_gt)
            .setContentTitle(context.getString(title))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(mainIntent(context))
            .setCategory(category)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, context.getString(actionLabel), action).build())
            .build()
        val manager = manager(context)
        // Any status other than the wrong-game alert clears that alert, so an old mismatch warning
        // does not stay beside a newer status.
        if (id != WRONG_GAME_ID) manager.cancel(WRONG_GAME_ID)
        manager.notify(id, notification)
    }

    fun paired(context: Context, game: String) {
        // Shows the ready prompt only when AndroidDeviceIdentity reports an active identity;
        // otherwise both notifications are removed.
        if (AndroidDeviceIdentity.hasActive(context)) ready(context, game) else cancel(context)
    }
    fun pairedGeneric(context: Context) = show(context, R.string.workflow_paired_title, R.string.workflow_paired_generic, R.string.workflow_open_app, mainIntent(context))
    fun needsPairing(context: Context, game: String) = show(context, R.string.workflow_pair_pending_title, R.string.workflow_pair_pending_body, R.string.workflow_open_app, mainIntent(context))
    /**
     * Only this prompt carries ACTION_START_CAPTURE, which reaches MainActivity when the button is
     * tapped.
     */
    fun ready(context: Context, game: String) = show(context, R.string.workflow_ready_title, R.string.workflow_ready_body, R.string.workflow_start_capture, mainIntent(context, ACTION_START_CAPTURE), game)
    fun captureFound(context: Context, game: String) = show(context, R.string.workflow_active_title, R.string.workflow_sending_body, R.string.workflow_open_app, mainIntent(context), game)
    fun importStarted(context: Context, game: String, uploadId: String, uid: String? = null) = show(context, R.string.workflow_active_title, R.string.workflow_upload_body, R.string.workflow_view_site, importIntent(context, game, uid, uploadId), game)
    /**
     * If ImportGame.find does not know a code, the raw code is shown instead of a title.
     */
    fun wrongGame(context: Context, selected: String, detected: String) {
        val selectedTitle = ImportGame.find(selected)?.title ?: selected
        val detectedTitle = ImportGame.find(detected)?.title ?: detected
        // The message resource here is not used, because customBody replaces it; the alert goes on
        // its own id and channel, so it sits alongside the status notification.
        show(
            context,
            R.string.workflow_active_title,
            R.string.capture_wrong_game,
            R.string.workflow_open_app,
            mainIntent(context),
            customBody = context.getString(R.string.capture_wrong_game, selectedTitle, detectedTitle),
            id = WRONG_GAME_ID,
            category = Notification.CATEGORY_ERROR,
            channel = WRONG_GAME_CHANNEL,
        )
    }
    /**
     * Both of these only clear the notifications.
     */
    fun needsSite(context: Context, game: String) = cancel(context)
    fun foundNeedsSite(context: Context, game: String) = cancel(context)
    /**
     * The body adds a UID line only for a non-blank uid, and a mismatch warning only when both uid
     * and expectedUid are non-blank. Unlike show, this notify does not cancel the wrong-game
     * alert.
     */
    fun success(context: Context, game: String, imported: Int, uid: String?, uploadId: String, expectedUid: String? = null) {
        val manager = manager(context)
        var body = context.getString(R.string.workflow_done_body, imported, game)
        if (!uid.isNullOrBlank()) body += "\n" + context.getString(R.string.profile_uid_banner, uid)
        if (!uid.isNullOrBlank() && !expectedUid.isNullOrBlank()) {
            body += "\n" + context.getString(R.string.uid_mismatch_warning, uid, expectedUid)
        }
        // The same intent is used for a tap and for the button, so both open the import page with
        // the upload's details.
        val intent = importIntent(context, game, uid, uploadId, expectedUid)
        manager.notify(
            ID,
            Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_gt)
                .setContentTitle(context.getString(R.string.workflow_done_title))
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .addAction(Notification.Action.Builder(null, context.getString(R.string.workflow_view_site), intent).build())
                .build(),
        )
    }
    /**
     * The game is not used here; the body comes from importFailureMessage, so an expired key gets
     * its own text.
     */
    fun failed(context: Context, game: String, reason: String = "") = show(context, R.string.workflow_failed_title, R.string.workflow_failed_body, R.string.workflow_open_app, mainIntent(context), customBody = importFailureMessage(context, reason))
    fun timedOut(context: Context, game: String) = show(context, R.string.workflow_timeout_title, R.string.workflow_timeout_body, R.string.workflow_open_app, mainIntent(context))
    fun stopped(context: Context, game: String) = show(context, R.string.workflow_stopped_title, R.string.workflow_stopped_body, R.string.workflow_open_app, mainIntent(context))
    /**
     * This gets the manager directly, without creating the channels, since cancelling needs no
     * channel.
     */
    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java).also {
            it.cancel(ID)
            it.cancel(WRONG_GAME_ID)
        }
    }
}
