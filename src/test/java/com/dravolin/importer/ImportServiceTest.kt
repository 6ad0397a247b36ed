package com.dravolin.importer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.ImportServiceStandIn

@RunWith(AndroidJUnit4::class)
class ImportServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = ImportServiceStandIn().start()

    private fun link(authkey: String) =
        "https://public-operation-hkrpg-sg.hoyoverse.com/common/gacha_record/api/getGachaLog?authkey=$authkey&game_biz=hkrpg_global"

    @Before fun linkDevice() {
        service.issueTicket("ticket-1", "Trailblazer")
        AndroidDeviceIdentity.link(context, "global", "ticket-1")
    }

    private fun importUntilDone(authkey: String): TransferStatus {
        val uploadId = MobileImportApi.submit(context, "HSR", link(authkey), "800123456").getString("uploadId")
        while (true) {
            val status = transferStatusFromReply("HSR", uploadId, MobileImportApi.status(context, "HSR", uploadId))
            if (status.phase != TransferPhase.RUNNING) return status
        }
    }

    @Test
    fun linkedDeviceImportsTheRecordsOfItsLink() {
        assertEquals("Trailblazer", MobileImportApi.checkDevice(context))
        service.giveRecords("key-1", "800123456", listOf("Seele", "March 7th", "Himeko"))
        val status = importUntilDone("key-1")
        assertEquals(TransferPhase.SUCCESS, status.phase)
        assertEquals(3, status.imported)
        assertEquals(100, status.progress)
        assertEquals("800123456", status.profileUid)
        assertFalse(status.uidMismatch)
        assertTrue(status.uploadId.startsWith("mobile_hsr_"))
    }

    @Test
    fun unknownAuthkeyFailsWithTheExpiredKeyText() {
        val status = importUntilDone("unknown-key")
        assertEquals(TransferPhase.FAILED, status.phase)
        assertEquals(context.getString(R.string.import_key_expired), importFailureMessage(context, status.failureReason))
    }

    @Test
    fun revokedDeviceLosesItsLocalIdentity() {
        service.revoke(AndroidDeviceIdentity.active(context)!!.id)
        val failure = assertThrows(MobileImportApi.HttpFailure::class.java) { MobileImportApi.checkDevice(context) }
        assertEquals("device_revoked", failure.code)
        assertFalse(AndroidDeviceIdentity.hasActive(context))
    }

    @Test
    fun expiredChallengesAreRetriedTwiceWithFreshNonces() {
        service.expireNextNonces.set(2)
        assertEquals("Trailblazer", MobileImportApi.checkDevice(context))
        service.expireNextNonces.set(3)
        val failure = assertThrows(MobileImportApi.HttpFailure::class.java) { MobileImportApi.checkDevice(context) }
        assertEquals("challenge_invalid", failure.code)
    }
}
