package com.dravolin.importer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.bravevik.kadb.Kadb
import com.bravevik.kadb.cert.KadbCert
import com.bravevik.kadb.cert.OkioFilePrivateKeyStore
import com.bravevik.kadb.mdns.KadbMdnsAndroid
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path.Companion.toPath

/**
 * The importer's one screen: game and language, pairing, the device link, the ADB connection,
 * the capture of the gacha link from the game's log, its import, and app updates.
 */
class MainActivity : ComponentActivity() {
    private var screen by mutableStateOf(ImporterSession.ui)
    private var ui: ImportUi
        get() = ImporterSession.ui
        set(value) {
            ImporterSession.ui = value
            screen = value
        }
    private var release by mutableStateOf<ReleaseUpdates.Release?>(null)
    private var updating by mutableStateOf(false)
    private var repairRequested by mutableStateOf(false)
    private var mdns: KadbMdnsAndroid? = null
    private var probeJob: Job? = null
    private var captureJob: Job? = null
    // The window runs on the monotonic clock; the log's lines carry wall-clock times.
    private var captureStart = 0L
    private var logStart = 0L
    private var deadline = 0L
    private var wifiSetting = -1
    private val wifiObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            val previous = wifiSetting
            wifiSetting = Settings.Global.getInt(contentResolver, ADB_WIFI, -1)
            when (AdbRecoveryPolicy.watchAction(wifiSetting, previous, ui.adbConnection)) {
                AdbRecoveryPolicy.WatchAction.MARK_UNAVAILABLE -> {
                    probeJob?.cancel()
                    ui = ui.copy(adbConnection = AdbConnection.UNAVAILABLE)
                }
                AdbRecoveryPolicy.WatchAction.RESTART_CHECK, AdbRecoveryPolicy.WatchAction.REPROBE -> refreshConnection()
                AdbRecoveryPolicy.WatchAction.NONE -> Unit
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Cosmic.bg.toArgb()
        window.navigationBarColor = Cosmic.bg.toArgb()
        ImportWorkflowNotification.prepare(this)
        val savedPair = AdbPairingStore.hasSavedPair(this)
        // The same key file that PairingService pairs with.
        KadbCert.configure(OkioFilePrivateKeyStore(File(filesDir, "adb_private_key.pem").absolutePath.toPath()))
        ui = ui.copy(
            game = ImporterSelection.selectedGame(this),
            linked = AndroidDeviceIdentity.hasActive(this),
            savedAdbPair = savedPair,
            paired = ui.paired || savedPair,
        )
        setContent { CosmicTheme { Screen() } }
        // Dispatched, not immediate: PairingService posts its generic "Paired" right after SUCCESS,
        // and the screen's own notification is to follow it.
        lifecycleScope.launch(Dispatchers.Main) { PairingBus.state.collect(::onPairing) }
        mdns = KadbMdnsAndroid(applicationContext).also { discovery ->
            discovery.start()
            lifecycleScope.launch {
                discovery.state.collect { state ->
                    val port = state.connectEndpoints.firstOrNull()?.port?.toString() ?: return@collect
                    if (port != ui.connectPort) {
                        ui = ui.copy(connectPort = port, connectPortAutomatic = true)
                        refreshConnection()
                    }
                }
            }
        }
        contentResolver.registerContentObserver(Settings.Global.getUriFor(ADB_WIFI), false, wifiObserver)
        lifecycleScope.launch { release = withContext(Dispatchers.IO) { ReleaseUpdates.check(applicationContext) } }
        refreshConnection()
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        mdns?.close()
        contentResolver.unregisterContentObserver(wifiObserver)
        super.onDestroy()
    }

    private fun status(id: Int, feedback: Feedback, vararg args: Any) {
        ui = ui.copy(status = getString(id, *args), feedback = feedback)
    }

    private fun handle(intent: Intent?) {
        if (intent?.action == ImportWorkflowNotification.ACTION_START_CAPTURE) return startCapture()
        val uri = intent?.data?.takeIf { it.scheme == BuildConfig.DEEP_LINK_SCHEME } ?: return
        val ticket = uri.getQueryParameter("ticket")
        val region = uri.getQueryParameter("region")
        val game = ImportGame.find(uri.getQueryParameter("game"))
        val uid = ImporterSelection.normalizeUid(uri.getQueryParameter("gameUid"))
        when {
            uri.host == "link" && !ticket.isNullOrBlank() && (region == "global" || region == "ru") -> linkDevice(region, ticket)
            uri.host == "import" && game != null && uid != null -> {
                selectGame(game)
                ImporterSelection.rememberRequestedUid(this, game.code, uid)
                ui = ui.copy(expectedUid = uid)
            }
            else -> status(R.string.status_invalid_handoff, Feedback.WARNING)
        }
    }

    private fun selectGame(game: ImportGame) {
        ImporterSelection.rememberGame(this, game)
        ui = ui.copy(game = game, expectedUid = ImporterSelection.requestedUid(this, game.code).orEmpty())
    }

    private fun linkDevice(region: String, ticket: String) {
        ImporterSession.region = region
        ui = ui.copy(linkStatus = getString(R.string.device_link_registering), accountName = "")
        lifecycleScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    AndroidDeviceIdentity.link(this@MainActivity, region, ticket)
                    MobileImportApi.linkStatus(region, ticket).optString("state")
                }
                ui = ui.copy(
                    linked = true,
                    linkStatus = getString(if (state == "linked") R.string.device_link_success else R.string.device_link_confirm_on_site),
                )
                ui = ui.copy(accountName = withContext(Dispatchers.IO) { MobileImportApi.checkDevice(this@MainActivity) })
                ImportWorkflowNotification.paired(this@MainActivity, ui.game.code)
                // A link found before the device was linked is imported now.
                if (CaptureBus.hasLink(ui.game.code)) importFound(ui.game.code)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val expired = (e as? MobileImportApi.HttpFailure)?.code == "ticket_expired"
                ui = ui.copy(linkStatus = getString(if (expired) R.string.device_link_expired else R.string.device_link_failed))
            }
        }
    }

    private fun pair() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        repairRequested = false
        startForegroundService(Intent(this, PairingService::class.java).setAction(PairingService.ACTION_START))
        ui = ui.copy(busy = Busy.PAIR)
        status(R.string.status_pairing, Feedback.INFO)
    }

    private fun onPairing(pairing: PairingStatus) {
        val text = when (pairing.phase) {
            PairingPhase.WAITING_PORT -> R.string.pair_notify_waiting_port
            PairingPhase.WAITING_CODE -> R.string.pair_notify_waiting_code
            PairingPhase.PAIRING -> R.string.status_pairing
            PairingPhase.SUCCESS -> R.string.status_paired
            PairingPhase.FAILED -> R.string.pair_notify_retry
            PairingPhase.STOPPED, PairingPhase.TIMED_OUT -> R.string.pair_notify_stopped
            PairingPhase.IDLE -> return
        }
        val finished = pairing.phase in setOf(PairingPhase.SUCCESS, PairingPhase.STOPPED, PairingPhase.TIMED_OUT)
        val pending = ui.busy == Busy.PAIR
        if (finished && pending) ui = ui.copy(busy = Busy.NONE)
        if (pairing.phase == PairingPhase.SUCCESS) {
            if (AdbRecoveryPolicy.shouldNotifyPaired(pending, ui.paired)) ImportWorkflowNotification.paired(this, ui.game.code)
            ui = ui.copy(paired = true, savedAdbPair = AdbPairingStore.hasSavedPair(this))
            refreshConnection()
        }
        status(text, if (pairing.phase == PairingPhase.SUCCESS) Feedback.SUCCESS else Feedback.INFO)
    }

    /** Checks the ADB connection: the setting first, then a probe of the connect port. */
    private fun refreshConnection() {
        if (!AdbRecoveryPolicy.canRefresh(ui.busy)) return
        wifiSetting = Settings.Global.getInt(contentResolver, ADB_WIFI, -1)
        ui = ui.copy(adbConnection = AdbRecoveryPolicy.connectionAtRefresh(wifiSetting))
        if (ui.adbConnection != AdbConnection.CHECKING) return
        val port = AdbRecoveryPolicy.parsePort(ui.connectPort)
        probeJob?.cancel()
        probeJob = lifecycleScope.launch {
            val connected = port != null && withContext(Dispatchers.IO) {
                runCatching { Kadb.connect(LOOPBACK, port).close() }.isSuccess
            }
            ui = ui.copy(adbConnection = AdbRecoveryPolicy.connectionAfterProbe(ui.adbConnection, connected))
            if (!connected) {
                delay(PROBE_TIMEOUT_MS)
                ui = ui.copy(adbConnection = AdbRecoveryPolicy.connectionAfterTimeout(ui.adbConnection, ui.busy))
            }
        }
    }

    private fun editPort(raw: String) {
        ui = ui.copy(connectPort = raw, connectPortAutomatic = false, adbConnection = AdbRecoveryPolicy.connectionAfterPortEdit(raw))
        if (ui.adbConnection == AdbConnection.CHECKING) refreshConnection()
    }

    private fun startCapture() {
        val game = ui.game.code
        if (!ui.paired) {
            ImportWorkflowNotification.needsPairing(this, game)
            return status(R.string.workflow_need_adb, Feedback.WARNING)
        }
        val port = AdbRecoveryPolicy.parsePort(ui.connectPort)
        when (AdbRecoveryPolicy.startAction(ui.adbConnection, port, probeJob?.isActive == true)) {
            AdbRecoveryPolicy.StartAction.START -> Unit
            AdbRecoveryPolicy.StartAction.WAIT_FOR_PROBE -> return status(R.string.adb_checking, Feedback.INFO)
            AdbRecoveryPolicy.StartAction.SHOW_UNAVAILABLE -> return status(R.string.adb_unavailable_description, Feedback.WARNING)
        }
        CaptureBus.start(game)
        TransferBus.clear()
        captureStart = SystemClock.elapsedRealtime()
        logStart = System.currentTimeMillis()
        deadline = captureStart + CaptureWindow.SEGMENT_MS
        ui = ui.copy(busy = Busy.SCAN, found = false, extensionsLeft = CaptureWindow.extensionsLeft(captureStart, deadline))
        status(R.string.capture_guide, Feedback.INFO)
        captureJob = lifecycleScope.launch {
            while (true) {
                val now = SystemClock.elapsedRealtime()
                if (now >= deadline) {
                    CaptureBus.update(CaptureBus.state.value.copy(phase = CapturePhase.TIMED_OUT, remainingSeconds = 0))
                    ImportWorkflowNotification.timedOut(this@MainActivity, game)
                    return@launch endCapture(R.string.capture_timeout_none)
                }
                val log = withContext(Dispatchers.IO) {
                    runCatching { Kadb.connect(LOOPBACK, port!!).use { it.shell("logcat -d -v epoch") } }.getOrNull()
                }
                if (log == null) {
                    CaptureBus.update(CaptureBus.state.value.copy(phase = CapturePhase.FAILED))
                    ui = ui.copy(adbConnection = AdbConnection.UNAVAILABLE)
                    return@launch endCapture(R.string.capture_failed)
                }
                val fresh = FreshLogFilter.since(log, logStart)
                val evidence = GachaLinkDetector.scan(fresh, game)
                val listening = CaptureStatus(
                    phase = CapturePhase.LISTENING,
                    game = game,
                    remainingSeconds = CaptureWindow.remainingSeconds(deadline, now),
                    sawWebView = evidence.sawGameWebView,
                    sawDomain = evidence.sawOfficialDomain,
                    sawAuthkeyMarker = evidence.sawAuthkeyMarker,
                    extensionsLeft = CaptureWindow.extensionsLeft(captureStart, deadline),
                )
                if (evidence.url != null) {
                    CaptureBus.found(game, evidence.url, listening)
                    ImportWorkflowNotification.captureFound(this@MainActivity, game)
                    ui = ui.copy(found = true, busy = Busy.NONE)
                    return@launch importFound(game)
                }
                val other = GachaLinkDetector.otherGame(fresh, game)
                if (other != null && CaptureBus.state.value.phase != CapturePhase.WRONG_GAME) {
                    ImportWorkflowNotification.wrongGame(this@MainActivity, game, other)
                }
                CaptureBus.update(
                    if (other == null) listening else listening.copy(phase = CapturePhase.WRONG_GAME, detectedGame = other),
                )
                delay(POLL_MS)
            }
        }
    }

    private fun endCapture(message: Int) {
        ui = ui.copy(busy = Busy.NONE)
        status(message, Feedback.WARNING)
    }

    private fun extendCapture() {
        deadline = CaptureWindow.extend(captureStart, deadline)
        ui = ui.copy(extensionsLeft = CaptureWindow.extensionsLeft(captureStart, deadline))
        CaptureBus.update(
            CaptureBus.state.value.copy(
                remainingSeconds = CaptureWindow.remainingSeconds(deadline, SystemClock.elapsedRealtime()),
                extensionsLeft = ui.extensionsLeft,
            ),
        )
    }

    private fun stopCapture() {
        captureJob?.cancel()
        CaptureBus.update(CaptureBus.state.value.copy(phase = CapturePhase.STOPPED, remainingSeconds = 0))
        ImportWorkflowNotification.stopped(this, ui.game.code)
        endCapture(R.string.capture_cancelled)
    }

    private fun importFound(game: String) {
        if (!AndroidDeviceIdentity.hasActive(this)) {
            ImportWorkflowNotification.foundNeedsSite(this, game)
            return status(R.string.device_link_required, Feedback.WARNING)
        }
        val link = CaptureBus.consume(game) ?: return
        TransferBus.set(TransferStatus(phase = TransferPhase.SUBMITTING, game = game))
        ui = ui.copy(busy = Busy.IMPORT, running = true, done = false, importFailed = false, progressVisible = true, progress = 0)
        status(R.string.status_submitting, Feedback.INFO)
        lifecycleScope.launch {
            try {
                val expected = ImporterSelection.requestedUid(this@MainActivity, game)
                val uploadId = withContext(Dispatchers.IO) {
                    MobileImportApi.submit(this@MainActivity, game, link, expected).getString("uploadId")
                }
                ImportWorkflowNotification.importStarted(this@MainActivity, game, uploadId)
                ui = ui.copy(mobileUploadId = uploadId, expectedUid = expected.orEmpty())
                status(R.string.status_progress, Feedback.INFO)
                while (true) {
                    val reply = withContext(Dispatchers.IO) { MobileImportApi.status(this@MainActivity, game, uploadId) }
                    val transfer = transferStatusFromReply(game, uploadId, reply)
                    TransferBus.set(transfer)
                    ui = ui.copy(
                        progress = transfer.progress,
                        imported = transfer.imported,
                        skipped = transfer.skipped,
                        errors = transfer.errors,
                        total = transfer.total,
                        totalInAccount = transfer.totalInAccount,
                        progressMessage = transfer.progressMessage,
                        currentItem = transfer.currentItem,
                        profileUid = transfer.profileUid,
                    )
                    when (transfer.phase) {
                        TransferPhase.SUCCESS -> {
                            ImporterSelection.rememberUid(this@MainActivity, game, transfer.profileUid)
                            ImporterSelection.clearRequestedUid(this@MainActivity, game)
                            ImportWorkflowNotification.success(
                                this@MainActivity, game, transfer.imported, transfer.profileUid, uploadId,
                                transfer.expectedUid.ifEmpty { null },
                            )
                            ui = ui.copy(running = false, done = true, busy = Busy.NONE)
                            return@launch status(R.string.status_success, Feedback.SUCCESS)
                        }
                        TransferPhase.FAILED -> {
                            ImportWorkflowNotification.failed(this@MainActivity, game, transfer.failureReason)
                            ui = ui.copy(running = false, importFailed = true, busy = Busy.NONE,
                                status = importFailureMessage(this@MainActivity, transfer.failureReason), feedback = Feedback.WARNING)
                            return@launch
                        }
                        // The service reports a state this app doesn't know: leave the result to the site.
                        TransferPhase.UNKNOWN -> {
                            ImportWorkflowNotification.needsSite(this@MainActivity, game)
                            ui = ui.copy(running = false, busy = Busy.NONE)
                            return@launch status(R.string.status_continue, Feedback.WARNING)
                        }
                        else -> delay(POLL_MS)
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ui = ui.copy(running = false, importFailed = true, busy = Busy.NONE, linked = AndroidDeviceIdentity.hasActive(this@MainActivity))
                if (!ui.linked) {
                    ImportWorkflowNotification.needsSite(this@MainActivity, game)
                    status(R.string.device_link_required, Feedback.WARNING)
                } else {
                    ImportWorkflowNotification.failed(this@MainActivity, game)
                    status(R.string.status_operation_failed, Feedback.WARNING)
                }
            }
        }
    }

    private fun install(update: ReleaseUpdates.Release) {
        updating = true
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { ReleaseUpdates.downloadAndVerify(this@MainActivity, update) }
                ReleaseUpdates.openSystemInstaller(this@MainActivity, apk)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                status(R.string.update_failed, Feedback.WARNING)
            }
            updating = false
        }
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Composable
    private fun Screen() {
        val ui = screen
        val capture by CaptureBus.state.collectAsState()
        Column(
            Modifier.fillMaxSize().background(Cosmic.bg).verticalScroll(rememberScrollState())
                .statusBarsPadding().navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.app_name), color = Cosmic.white, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                    Text(stringResource(R.string.screen_tagline), color = Cosmic.sub, fontSize = 13.sp)
                }
                LanguageMenu(selected = AppLanguage.selected(this@MainActivity), enabled = ui.busy == Busy.NONE) { tag ->
                    AppLanguage.set(this@MainActivity, tag)
                    recreate()
                }
            }
            QuietButton(stringResource(R.string.open_guide_cta), { startActivity(Intent(this@MainActivity, GuideActivity::class.java)) }, Modifier.fillMaxWidth())
            release?.let { update ->
                Card(stringResource(R.string.update_title)) {
                    Body(stringResource(R.string.update_description, update.name))
                    update.notes.forEach { Body("• $it") }
                    ActionButton(stringResource(if (updating) R.string.update_wait else R.string.update_install), { install(update) }, Modifier.fillMaxWidth(), !updating)
                    QuietButton(stringResource(R.string.update_later), { release = null }, Modifier.fillMaxWidth())
                }
            }
            if (ui.status.isNotEmpty()) {
                Text(
                    ui.status,
                    color = when (ui.feedback) {
                        Feedback.INFO -> Cosmic.cyan
                        Feedback.SUCCESS -> Cosmic.green
                        Feedback.WARNING -> Cosmic.gold
                    },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Card(stringResource(R.string.select_game)) {
                ImportGame.entries.forEach { game ->
                    val chosen = game == ui.game
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(if (chosen) game.accent.copy(alpha = .14f) else Color.Transparent)
                            .clickable(enabled = ui.busy == Busy.NONE) { selectGame(game) }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(painterResource(game.iconRes), null, Modifier.size(28.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(game.title, color = if (chosen) game.accent else Cosmic.white, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Card(stringResource(R.string.guide_site_title)) {
                if (ui.linkStatus.isNotEmpty()) Body(ui.linkStatus)
                if (ui.linked) {
                    if (ui.accountName.isNotEmpty()) Text(ui.accountName, color = Cosmic.white, fontWeight = FontWeight.Bold)
                    QuietButton(stringResource(R.string.manage_link_on_site), { open(AppLanguage.deviceManagementUrl(this@MainActivity)) }, Modifier.fillMaxWidth())
                } else {
                    Body(stringResource(R.string.device_link_required))
                    QuietButton(stringResource(R.string.site_link), { open(AppLanguage.websiteUrl(this@MainActivity, ui.game.code, ui.expectedUid)) }, Modifier.fillMaxWidth())
                }
            }
            Card(stringResource(R.string.section_pair)) {
                Body(stringResource(if (ui.paired) R.string.paired_badge else R.string.waiting_badge))
                if (AdbRecoveryPolicy.showPairingSteps(ui.adbConnection, ui.savedAdbPair, repairRequested)) {
                    Body(stringResource(R.string.pair_description))
                    ActionButton(stringResource(R.string.button_pair), ::pair, Modifier.fillMaxWidth(), ui.busy == Busy.NONE)
                } else {
                    QuietButton(stringResource(R.string.pair_again), { repairRequested = true }, Modifier.fillMaxWidth())
                }
            }
            Card(stringResource(R.string.section_connect)) {
                Body(
                    stringResource(
                        when (ui.adbConnection) {
                            AdbConnection.CHECKING -> R.string.adb_checking
                            AdbConnection.CONNECTED -> R.string.adb_connected
                            AdbConnection.UNAVAILABLE -> R.string.adb_unavailable
                        },
                    ),
                )
                OutlinedTextField(
                    ui.connectPort,
                    ::editPort,
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.connect_port_label)) },
                    supportingText = if (ui.connectPortAutomatic) ({ Text(stringResource(R.string.port_detected)) }) else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                if (AdbRecoveryPolicy.showHelp(ui.savedAdbPair, ui.adbConnection, ui.busy)) {
                    Body(stringResource(R.string.adb_recovery_question))
                    QuietButton(stringResource(R.string.adb_retry), ::refreshConnection, Modifier.fillMaxWidth())
                }
            }
            Card(stringResource(R.string.section_scan)) {
                Body(stringResource(R.string.scan_description))
                if (capture.phase == CapturePhase.LISTENING || capture.phase == CapturePhase.WRONG_GAME) {
                    Body(stringResource(R.string.capture_listening, capture.remainingSeconds / 60, capture.remainingSeconds % 60))
                    Body(
                        stringResource(
                            R.string.capture_evidence,
                            *listOf(capture.sawWebView, capture.sawDomain, capture.sawAuthkeyMarker)
                                .map { stringResource(if (it) R.string.capture_yes else R.string.capture_no) }.toTypedArray(),
                        ),
                    )
                    if (capture.phase == CapturePhase.WRONG_GAME) {
                        val detected = ImportGame.find(capture.detectedGame)?.title ?: capture.detectedGame
                        Text(stringResource(R.string.capture_wrong_game, ui.game.title, detected), color = Cosmic.gold, fontSize = 13.sp)
                    }
                    if (ui.extensionsLeft > 0) QuietButton(stringResource(R.string.button_extend_scan), ::extendCapture, Modifier.fillMaxWidth())
                    QuietButton(stringResource(R.string.button_stop_scan), ::stopCapture, Modifier.fillMaxWidth())
                } else {
                    if (ui.found) Body(stringResource(R.string.link_found_badge))
                    ActionButton(stringResource(R.string.button_scan), ::startCapture, Modifier.fillMaxWidth(), ui.busy == Busy.NONE)
                }
            }
            if (ui.progressVisible) {
                Card(stringResource(R.string.section_import)) {
                    Body(stringResource(if (ui.done) R.string.import_result_complete else R.string.progress_title))
                    LinearProgressIndicator({ ui.progress / 100f }, Modifier.fillMaxWidth(), color = ui.game.accent)
                    Body(stringResource(R.string.progress_summary, ui.imported, ui.skipped, ui.errors, ui.total))
                    if (ui.progressMessage.isNotEmpty()) Body(ui.progressMessage)
                    if (ui.currentItem.isNotEmpty()) Body(stringResource(R.string.progress_current_item, ui.currentItem))
                    ui.totalInAccount?.let { Body(stringResource(R.string.import_stat_account_total, it)) }
                    if (ui.profileUid.isNotEmpty()) Body(stringResource(R.string.profile_uid_banner, ui.profileUid))
                }
            }
        }
    }

    @Composable
    private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Cosmic.surface,
            border = BorderStroke(1.dp, Color.White.copy(alpha = .09f)),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, color = Cosmic.white, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                content()
            }
        }
    }

    @Composable
    private fun Body(text: String) = Text(text, color = Cosmic.sub, fontSize = 13.sp, lineHeight = 20.sp)

    private companion object {
        const val LOOPBACK = "127.0.0.1"
        const val ADB_WIFI = "adb_wifi_enabled"
        const val POLL_MS = 2_000L
        const val PROBE_TIMEOUT_MS = 8_000L
    }
}
