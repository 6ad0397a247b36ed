package com.dravolin.importer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravevik.kadb.Kadb
import com.bravevik.kadb.cert.KadbCert
import com.bravevik.kadb.cert.OkioFilePrivateKeyStore
import java.io.File
import java.time.Duration
import okio.Path.Companion.toPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AdbdStandIn
import standin.ImportServiceStandIn

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = ImportServiceStandIn().start()
    private val log = File(context.cacheDir, "logcat.txt").apply { writeText("") }
    private val adbd = AdbdStandIn("271828", log)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun hsr(authkey: String) =
        "https://public-operation-hkrpg-sg.hoyoverse.com/common/gacha_record/api/getGachaLog?authkey=$authkey&game_biz=hkrpg_global"

    @Before fun freshSession() {
        ImporterSession.ui = ImportUi()
        CaptureBus.clear()
        PairingBus.update(PairingStatus())
    }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
        adbd.close()
    }

    private fun launch(data: String? = null) {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).apply { if (data != null) setData(Uri.parse(data)) })
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Lets real work finish while the main looper's clock moves on, so polls come round. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1_500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    private fun waitForText(value: String) = waitFor { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    private fun title(id: Int): String? = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    /** Paired, linked and connected, as after the pairing and linking flows. */
    private fun connected(logText: String = "") {
        KadbCert.configure(OkioFilePrivateKeyStore(File(context.filesDir, "adb_private_key.pem").absolutePath.toPath()))
        AdbPairingStore.hasSavedPair(context)
        Kadb.pair("127.0.0.1", adbd.pairingPort, "271828")
        AdbPairingStore.rememberSuccess(context)
        service.issueTicket("ticket-scan", "Trailblazer")
        AndroidDeviceIdentity.link(context, "global", "ticket-scan")
        log.writeText(logText)
        launch()
        announceAdb("_adb-tls-connect._tcp", adbd.connectPort)
        waitForText(text(R.string.adb_connected))
    }

    private fun readyToScan(logText: String) {
        connected(logText)
        compose.onNodeWithText(text(R.string.button_scan)).performScrollTo().performClick()
    }

    /** Plays the system's part: the wireless debugging switch changes and its observers are told. */
    private fun switchWirelessDebugging(value: Int) {
        Settings.Global.putInt(context.contentResolver, "adb_wifi_enabled", value)
        context.contentResolver.notifyChange(Settings.Global.getUriFor("adb_wifi_enabled"), null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logLine(message: String) = "%d.250  1234  5678 I Unity: %s\n".format(System.currentTimeMillis() / 1000 + 5, message)

    @Test
    fun startShowsTheGameAndThePairButtonStartsPairing() {
        launch()
        compose.onNodeWithText("Honkai: Star Rail").assertExists()
        compose.onNodeWithText(text(R.string.button_pair)).performScrollTo().performClick()
        val started = shadowOf(context).nextStartedService
        assertEquals(PairingService.ACTION_START, started.action)
        assertEquals(PairingService::class.java.name, started.component!!.className)
    }

    @Test
    fun linkDeepLinkLinksTheDeviceAndShowsTheAccount() {
        service.issueTicket("ticket-1", "Trailblazer")
        launch("dravolin://link?ticket=ticket-1&region=global")
        waitForText("Trailblazer")
        compose.onNodeWithText(text(R.string.device_link_success)).assertExists()
        assertEquals(text(R.string.workflow_ready_title), title(3025))
        // The ready notification's Start opens the capture, which asks for pairing first.
        val start = shadowOf(notifications.getNotification(3025).actions[0].actionIntent).savedIntent
        assertEquals(ImportWorkflowNotification.ACTION_START_CAPTURE, start.action)
        scenario.close()
        scenario = ActivityScenario.launch(start)
        assertEquals(text(R.string.workflow_pair_pending_title), title(3025))
    }

    @Test
    fun pairingAfterLinkingSaysReadyToScan() {
        service.issueTicket("ticket-pair", "Trailblazer")
        AndroidDeviceIdentity.link(context, "global", "ticket-pair")
        launch()
        compose.onNodeWithText(text(R.string.button_pair)).performScrollTo().performClick()
        val pairing = Robolectric.buildService(PairingService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        announceAdb("_adb-tls-pairing._tcp", adbd.pairingPort)
        replyWithCode(pairing, "271828")
        waitFor { PairingBus.state.value.phase == PairingPhase.SUCCESS }
        assertEquals(text(R.string.workflow_ready_title), title(3025))
    }

    @Test
    fun wirelessDebuggingOffMarksTheConnectionUnavailableAndOnChecksAgain() {
        connected()
        switchWirelessDebugging(0)
        assertEquals(AdbConnection.UNAVAILABLE, ImporterSession.ui.adbConnection)
        switchWirelessDebugging(1)
        waitFor { ImporterSession.ui.adbConnection == AdbConnection.CONNECTED }
    }

    @Test
    fun expiredTicketSaysSo() {
        service.issueTicket("ticket-old", "Trailblazer", validForMs = -1)
        launch("dravolin://link?ticket=ticket-old&region=global")
        waitForText(text(R.string.device_link_expired))
    }

    @Test
    fun importHandOffSelectsItsGameAndABadOneIsRefused() {
        launch("dravolin://import?game=ZZZ&gameUid=1300000001")
        assertEquals(ImportGame.ZZZ, ImporterSelection.selectedGame(context))
        assertEquals("1300000001", ImporterSelection.requestedUid(context, "ZZZ"))
        scenario.close()
        launch("dravolin://import?game=zzz")
        waitForText(text(R.string.status_invalid_handoff))
    }

    @Test
    fun scanFindsTheLinkAndImportsIt() {
        service.giveRecords("key-1", "800123456", listOf("Seele", "March 7th", "Himeko"))
        readyToScan(logLine("OnGetWebViewPageFinish:" + hsr("key-1")))
        waitForText(text(R.string.status_success))
        compose.onNodeWithText(text(R.string.progress_summary, 3, 0, 0, 3)).assertExists()
        assertEquals("800123456", ImporterSelection.savedUid(context, ImportGame.HSR))
        assertEquals(TransferPhase.SUCCESS, TransferBus.state.value.phase)
        assertEquals(text(R.string.workflow_done_title), title(3025))
    }

    @Test
    fun unknownAuthkeyEndsWithTheExpiredKeyText() {
        readyToScan(logLine(hsr("key-unknown")))
        waitForText(text(R.string.import_key_expired))
        assertEquals(TransferPhase.FAILED, TransferBus.state.value.phase)
    }

    @Test
    fun aLinkOfAnotherGameIsNamedAndNotImported() {
        readyToScan(logLine(hsr("key-2").replace("hkrpg", "hk4e")))
        waitFor { CaptureBus.state.value.phase == CapturePhase.WRONG_GAME }
        assertEquals("GENSHIN", CaptureBus.state.value.detectedGame)
        assertEquals(text(R.string.workflow_active_title), title(3026))
    }

    @Test
    fun aNewerReleaseIsOfferedAndAFailedInstallSaysSo() {
        val apk = File(context.cacheDir, "gacha-tracker-android-0.2.0-7.apk").apply { writeBytes(ByteArray(150_000)) }
        publishSignedRelease(context, byteArrayOf(1), apk, "sha256" to sha256(byteArrayOf(2)))
        launch()
        waitForText(text(R.string.update_description, "0.2.0"))
        compose.onNodeWithText(text(R.string.update_install)).performScrollTo().performClick()
        waitForText(text(R.string.update_failed))
    }

    @Test
    fun extendGivesMoreTimeAndStopStops() {
        readyToScan(logLine("nothing to see"))
        waitFor { CaptureBus.state.value.remainingSeconds in 1..599 }
        compose.onNodeWithText(text(R.string.button_extend_scan)).performScrollTo().performClick()
        waitFor { CaptureBus.state.value.extensionsLeft == 1 && CaptureBus.state.value.remainingSeconds > 600 }
        compose.onNodeWithText(text(R.string.button_stop_scan)).performScrollTo().performClick()
        assertEquals(CapturePhase.STOPPED, CaptureBus.state.value.phase)
        assertEquals(text(R.string.workflow_stopped_title), title(3025))
    }

    @Test
    fun noLinkBeforeTheDeadlineTimesOut() {
        readyToScan(logLine("nothing to see"))
        waitFor { CaptureBus.state.value.phase == CapturePhase.LISTENING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        waitFor { CaptureBus.state.value.phase == CapturePhase.TIMED_OUT }
        assertEquals(text(R.string.workflow_timeout_title), title(3025))
    }
}
