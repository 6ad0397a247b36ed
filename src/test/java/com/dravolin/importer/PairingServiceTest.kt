package com.dravolin.importer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.AdbdStandIn

private fun pairingNotification(service: ServiceController<PairingService>): Notification =
    shadowOf(service.get()).lastForegroundNotification.let {
        shadowOf(service.get().getSystemService(NotificationManager::class.java)).getNotification(3023) ?: it
    }

/** Plays the system's part: NsdManager finds and resolves an ADB service of this type on this machine. */
fun announceAdb(type: String, port: Int) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    val info = NsdServiceInfo().apply {
        serviceName = "adb-stand-in"
        serviceType = type
        host = InetAddress.getLoopbackAddress()
        this.port = port
    }
    nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(info) }
    nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(info) }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the user's part: answers the pairing notification with a code and waits for the attempt to end. */
fun replyWithCode(service: ServiceController<PairingService>, code: String) {
    val action = pairingNotification(service).actions.first { it.remoteInputs != null }
    val intent = shadowOf(action.actionIntent).savedIntent
    RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, code) })
    service.withIntent(intent).startCommand(0, 2)
    val deadline = System.currentTimeMillis() + 20_000
    while (PairingBus.state.value.phase == PairingPhase.PAIRING && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(AndroidJUnit4::class)
class PairingServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val adbd = AdbdStandIn("482913", File.createTempFile("logcat", ".txt"))
    private val controller = Robolectric.buildService(
        PairingService::class.java,
        Intent(context, PairingService::class.java).setAction(PairingService.ACTION_START),
    ).create().startCommand(0, 1)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After fun stop() = adbd.close()

    private fun replyAction() = pairingNotification(controller).actions.firstOrNull { it.remoteInputs != null }

    private fun announcePairingPort() = announceAdb("_adb-tls-pairing._tcp", adbd.pairingPort)

    private fun reply(code: String) = replyWithCode(controller, code)

    @Test
    fun replyingWithTheCodePairs() {
        assertEquals(PairingPhase.WAITING_PORT, PairingBus.state.value.phase)
        assertNull(replyAction())
        announcePairingPort()
        assertEquals(PairingStatus(PairingPhase.WAITING_CODE, adbd.pairingPort), PairingBus.state.value)
        reply(" 482913 ")
        assertEquals(PairingPhase.SUCCESS, PairingBus.state.value.phase)
        assertTrue(AdbPairingStore.hasSavedPair(context))
        assertNotNull(adbd.pairedKey)
        assertEquals(context.getString(R.string.workflow_paired_title), notifications.getNotification(3025).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun wrongCodeFailsAndTheRediscoveredPortAsksAgain() {
        announcePairingPort()
        reply("111111")
        assertEquals(PairingPhase.FAILED, PairingBus.state.value.phase)
        assertNull(adbd.pairedKey)
        assertFalse(AdbPairingStore.hasSavedPair(context))
        announcePairingPort()
        assertEquals(PairingPhase.WAITING_CODE, PairingBus.state.value.phase)
        assertNotNull(replyAction())
    }

    @Test
    fun aReplyThatIsNotSixDigitsFailsWithoutPairing() {
        announcePairingPort()
        reply("12345")
        assertEquals(PairingStatus(PairingPhase.FAILED, adbd.pairingPort), PairingBus.state.value)
        assertNotNull(replyAction())
        assertNull(adbd.pairedKey)
    }

    @Test
    fun aKeyFromBeforeTrackingCountsAsPairedOnlyWithTheEarlierFlag() {
        val prefs = context.getSharedPreferences("adb_pairing", Context.MODE_PRIVATE)
        assertTrue(File(context.filesDir, "adb_private_key.pem").isFile)
        prefs.edit().clear().commit()
        assertFalse(AdbPairingStore.hasSavedPair(context))
        assertFalse(AdbPairingStore.hasSavedPair(context))
        prefs.edit().clear().putBoolean("successfully_paired", true).commit()
        assertTrue(AdbPairingStore.hasSavedPair(context))
    }

    @Test
    fun stopActionStops() {
        controller.withIntent(Intent(context, PairingService::class.java).setAction(PairingService.ACTION_STOP)).startCommand(0, 3)
        assertEquals(PairingPhase.STOPPED, PairingBus.state.value.phase)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
