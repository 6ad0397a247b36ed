/*
 * Runs one wireless-debugging pairing session as a foreground service and reports its progress
 * through PairingBus and a single notification. ACTION_START marks the session active, starts mDNS
 * discovery and arms a session timeout. Discovered pairing ports and codes typed into the
 * notification's reply action meet in attemptPairing, whichever arrives last. A pairing coroutine
 * on the IO dispatcher calls Kadb.pair and then stops the service. All mutable fields are read and
 * written from the main-dispatcher scope and onStartCommand, so they need no locking; onDestroy
 * cancels every job and the scope.
 */
package com.dravolin.importer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.bravevik.kadb.Kadb
import com.bravevik.kadb.cert.KadbCert
import com.bravevik.kadb.cert.OkioFilePrivateKeyStore
import com.bravevik.kadb.mdns.KadbMdnsAndroid
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path.Companion.toPath

/**
 * Foreground service that owns the wireless-debugging pairing session. It
 * discovers the pairing port over mDNS and takes the six-digit code from a
 * reply action on its notification. The session ends after [MAX_SESSION_MS]
 * unless pairing has succeeded.
 */
class PairingService : Service() {

    /**
     * SupervisorJob keeps a failed child (discovery, pairing or timeout) from cancelling its
     * siblings; Main.immediate keeps every field access on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var mdns: KadbMdnsAndroid? = null
    private var discoverJob: Job? = null
    private var pairingJob: Job? = null
    private var timeoutJob: Job? = null
    /**
     * Set once on ACTION_START and cleared in onDestroy; it gates repeated starts, replies,
     * discovery handling and notification updates.
     */
    private var active = false
    /**
     * Last valid pairing port from mDNS, or null until one is seen or after a failed pairing
     * clears it.
     */
    private var port: Int? = null
    /**
     * A validated code held until a port is known; it is consumed by attemptPairing, so each code
     * is tried at most once.
     */
    private var pendingCode: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AdbPairingStore.hasSavedPair(this)
        // The ADB key pair is kept in the app's files directory.
        KadbCert.configure(
            OkioFilePrivateKeyStore(
                File(filesDir, "adb_private_key.pem").absolutePath.toPath(),
            ),
        )
        // Runs after configure so the key pair is created or loaded from the configured file
        // before any pairing call.
        KadbCert.ensureReady()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.pair_notification_channel),
            // High importance so the ongoing notification is shown as heads-up.
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.pair_notification_channel_description)
            enableVibration(true)
        }
        // Calling this on every onCreate is harmless because Android ignores repeated creation of
        // an existing channel apart from name and description changes.
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A second ACTION_START while a session is active does nothing, so only one
                // discovery and one timeout run at a time.
                if (!active) {
                    active = true
                    PairingBus.update(PairingStatus(PairingPhase.WAITING_PORT))
                    startForeground(ID, notification())
                    beginDiscovery()
                    // Shut down if the pairing session hasn't succeeded
                    // within MAX_SESSION_MS.
                    timeoutJob = scope.launch {
                        delay(MAX_SESSION_MS)
                        // A session that reached SUCCESS is left alone here; its own delayed
                        // stopSelf ends it.
                        if (active && PairingBus.state.value.phase != PairingPhase.SUCCESS) {
                            pendingCode = null
                            PairingBus.update(PairingStatus(PairingPhase.TIMED_OUT))
                            updateNotification()
                            delay(3_000)
                            stopSelf()
                        }
                    }
                }
            }
            ACTION_REPLY -> {
                if (!active) return START_NOT_STICKY
                // Replies that arrive during a running pairing attempt are dropped rather than
                // queued.
                if (pairingJob?.isActive == true) return START_NOT_STICKY
                val replyCode = PairingCode.valid(
                    RemoteInput.getResultsFromIntent(intent)
                        ?.getCharSequence(REPLY_KEY),
                )
                // A null from PairingCode.valid counts as a rejected code; the FAILED notification
                // keeps the reply action only if a port is known.
                if (replyCode == null) {
                    PairingBus.update(PairingStatus(PairingPhase.FAILED, port))
                    updateNotification()
                } else {
                    pendingCode = replyCode
                    // Without a port the code is parked in pendingCode; the discovery collector
                    // pairs as soon as a port appears.
                    if (port == null) {
                        PairingBus.update(PairingStatus(PairingPhase.WAITING_PORT))
                        updateNotification()
                    } else {
                        attemptPairing()
                    }
                }
            }
            ACTION_STOP -> {
                pendingCode = null
                PairingBus.update(PairingStatus(PairingPhase.STOPPED))
                stopSelf()
            }
        }
        // NOT_STICKY: if the system kills the process, the session is not recreated without a new
        // start intent.
        return START_NOT_STICKY
    }

    private fun beginDiscovery() {
        try {
            // mdns is assigned only after start() returns, so a throwing constructor or start
            // leaves it null.
            val created = KadbMdnsAndroid(applicationContext)
            created.start()
            mdns = created
            discoverJob = scope.launch {
                // Collection continues for each new mDNS state until discoverJob or the scope is
                // cancelled.
                mdns?.state?.collect { state ->
                    val discoveredPort = state.pairingEndpoints.firstOrNull()?.port
                    // Only the first pairing endpoint is used, and ports outside 1..65535 are
                    // ignored.
                    if (discoveredPort != null && discoveredPort in 1..65535 && active) {
                        val changed = port != discoveredPort
                        port = discoveredPort
                        // During an active pairing the new port is still recorded, but no state
                        // change is made.
                        if (pairingJob?.isActive != true) {
                            if (pendingCode != null) {
                                attemptPairing()
                            } else if (changed || PairingBus.state.value.phase == PairingPhase.WAITING_PORT) {
                                // A new port (or the first one) is visible: ask for the code.
                                PairingBus.update(PairingStatus(PairingPhase.WAITING_CODE, discoveredPort))
                                updateNotification()
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            PairingBus.update(PairingStatus(PairingPhase.FAILED))
            updateNotification()
        }
    }

    private fun attemptPairing() {
        // Both a code and a port are required; a missing one returns silently and the other path
        // retries later.
        val code = pendingCode ?: return
        val discoveredPort = port ?: return
        pendingCode = null
        PairingBus.update(PairingStatus(PairingPhase.PAIRING, discoveredPort))
        updateNotification()
        pairingJob = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    withTimeoutOrNull(20_000) {
                        // Pairs over loopback, so the discovered port is reached on this device
                        // itself.
                        Kadb.pair("127.0.0.1", discoveredPort, code)
                    } ?: throw TimeoutException("pairing took longer than 20 s")
                }
                // The success is stored before SUCCESS is published, so observers of the bus see
                // the saved pair.
                AdbPairingStore.rememberSuccess(this@PairingService)
                PairingBus.update(PairingStatus(PairingPhase.SUCCESS, discoveredPort))
                updateNotification()
                ImportWorkflowNotification.pairedGeneric(this@PairingService)
                // The short delay keeps the success notification visible before stopSelf removes
                // it.
                delay(4_000)
                stopSelf()
            } catch (e: CancellationException) {
                // Cancellation from onDestroy is rethrown so it is not reported as a pairing
                // failure.
                throw e
            } catch (e: Exception) {
                // Drop the known port and restart discovery so a fresh one is picked up.
                port = null
                PairingBus.update(PairingStatus(PairingPhase.FAILED))
                updateNotification()
                try {
                    // Restarting the mDNS browser makes it publish endpoints again, so a new
                    // pairing port reaches the collector.
                    mdns?.stop()
                    mdns?.start()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun notification(): Notification {
        val status = PairingBus.state.value
        val textId = when (status.phase) {
            PairingPhase.WAITING_PORT -> R.string.pair_notification_wait_port
            PairingPhase.WAITING_CODE -> R.string.pair_notification_ready
            PairingPhase.PAIRING -> R.string.pair_notification_pairing
            PairingPhase.SUCCESS -> R.string.pair_notification_success
            PairingPhase.FAILED -> R.string.pair_notification_failed
            PairingPhase.TIMED_OUT -> R.string.pair_notification_timeout
            else -> R.string.pair_notification_wait_port
        }
        // Only the code-entry text takes a format argument: the port, or an empty string if none
        // is set.
        val body = if (status.phase == PairingPhase.WAITING_CODE) {
            getString(textId, status.port?.toString().orEmpty())
        } else getString(textId)
        val content = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request codes 2 and 3, together with the different actions, keep the cancel and reply
        // PendingIntents from replacing each other.
        val cancel = PendingIntent.getService(
            this, 2,
            Intent(this, PairingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_gt)
            .setContentTitle(getString(R.string.pair_notification_title))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(content)
            .setVisibility(Notification.VISIBILITY_SECRET)
            // Alert again only on the code-entry, failure and success phases;
            // other updates stay silent.
            .setOnlyAlertOnce(
                status.phase != PairingPhase.WAITING_CODE &&
                    status.phase != PairingPhase.FAILED &&
                    status.phase != PairingPhase.SUCCESS,
            )
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(null, getString(R.string.pair_notification_cancel), cancel)
                    .build(),
            )
        // After a failed pairing, port is null until rediscovery, so the reply action reappears
        // only once a port is known again.
        if (status.phase == PairingPhase.WAITING_CODE ||
            (status.phase == PairingPhase.FAILED && port != null)
        ) {
            val reply = PendingIntent.getService(
                this, 3,
                Intent(this, PairingService::class.java).setAction(ACTION_REPLY),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val remoteInput = RemoteInput.Builder(REPLY_KEY)
                .setLabel(getString(R.string.pair_notification_code_hint))
                .setAllowFreeFormInput(true)
                .build()
            builder.addAction(
                Notification.Action.Builder(null, getString(R.string.pair_notification_enter_code), reply)
                    .addRemoteInput(remoteInput)
                    .build(),
            )
        }
        return builder.build()
    }

    private fun updateNotification() {
        // Once onDestroy clears active, late coroutine steps cannot post the notification again.
        if (active) {
            getSystemService(NotificationManager::class.java).notify(ID, notification())
        }
    }

    override fun onDestroy() {
        // Cleared first so any coroutine step that still runs before cancellation takes effect
        // skips its notification and pairing work.
        active = false
        pendingCode = null
        timeoutJob?.cancel()
        pairingJob?.cancel()
        discoverJob?.cancel()
        try {
            mdns?.close()
        } catch (_: Exception) {
        }
        mdns = null
        // SUCCESS, TIMED_OUT and STOPPED are terminal and kept; any in-progress or FAILED phase
        // becomes STOPPED.
        if (PairingBus.state.value.phase in setOf(
                PairingPhase.WAITING_CODE,
                PairingPhase.WAITING_PORT,
                PairingPhase.PAIRING,
                PairingPhase.FAILED,
            )
        ) {
            PairingBus.update(PairingStatus(PairingPhase.STOPPED))
        }
        // Cancels any remaining children, including the delayed stopSelf calls, after the
        // individual jobs are cancelled.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.dravolin.importer.PAIR_NOTIFY_START"
        const val ACTION_REPLY = "com.dravolin.importer.PAIR_NOTIFY_REPLY"
        const val ACTION_STOP = "com.dravolin.importer.PAIR_NOTIFY_STOP"
        const val NOTIFICATION_CHANNEL_ID = "gacha_adb_pairing_heads_up_v2"
        /**
         * Ten minutes, in milliseconds.
         */
        private const val MAX_SESSION_MS = 600_000L
        private const val REPLY_KEY = "six_digit_code"
        /**
         * Shared by startForeground and notify, so each update replaces the foreground
         * notification.
         */
        private const val ID = 3023
    }
}
