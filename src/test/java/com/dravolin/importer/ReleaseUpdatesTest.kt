package com.dravolin.importer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.DistributionStandIn

internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Signs the installed package with [certificate], as the system would, and publishes a 0.2.0 (7) release of [apk]. */
internal fun publishSignedRelease(context: Context, certificate: ByteArray, apk: File, vararg overrides: Pair<String, Any>) {
    val signing = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signing).setSignatures(arrayOf(Signature(certificate)))
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing
    val manifest = JSONObject().put("schemaVersion", 1).put("channel", "stable").put("applicationId", "com.dravolin.importer")
        .put("versionCode", 7).put("versionName", "0.2.0").put("minSdk", 30)
        .put("signingCertSha256", sha256(certificate)).put("notes", JSONArray().put("Faster scans"))
    overrides.forEach { (key, value) -> manifest.put(key, value) }
    DistributionStandIn().start().publish(File(context.cacheDir, "latest.json").apply { writeText(manifest.toString()) }, apk)
}

@RunWith(AndroidJUnit4::class)
class ReleaseUpdatesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val certificate = byteArrayOf(1, 2, 3, 4)
    private val apk = File(context.cacheDir, "gacha-tracker-android-0.2.0-7.apk").apply { writeBytes(Random.nextBytes(150_000)) }

    private fun publish(vararg overrides: Pair<String, Any>): ReleaseUpdates.Release? {
        publishSignedRelease(context, certificate, apk, *overrides)
        context.getSharedPreferences("android_update_checks_v1", Context.MODE_PRIVATE).edit().clear().commit()
        return ReleaseUpdates.check(context)
    }

    @Test
    fun checkOffersTheNewerReleaseOncePerWindow() {
        val release = publish()!!
        assertEquals(7L, release.code)
        assertEquals("https://pullstats.example/android/gacha-tracker-android-0.2.0-7.apk", release.apkUrl)
        assertEquals(sha256(apk.readBytes()), release.sha256)
        assertEquals(listOf("Faster scans"), release.notes)
        assertNull(ReleaseUpdates.check(context))
    }

    @Test
    fun badHashForeignHostAndOlderVersionAreRefused() {
        assertNull(publish("sha256" to "not-a-hash"))
        assertNull(publish("apkUrl" to "https://evil.example/android/gacha-tracker-android-0.2.0-7.apk"))
        assertNull(publish("versionCode" to 5, "apkUrl" to "https://pullstats.example/android/gacha-tracker-android-0.2.0-5.apk"))
        assertNull(publish("signingCertSha256" to sha256(byteArrayOf(9))))
    }

    @Test
    fun downloadWithAnotherHashIsDeleted() {
        val release = publish("sha256" to sha256(byteArrayOf(7)))!!
        assertThrows(IOException::class.java) { ReleaseUpdates.downloadAndVerify(context, release) }
        assertFalse(File(context.cacheDir, "updates/verified.apk").exists())
        assertFalse(File(context.cacheDir, "updates/pending.apk").exists())
    }

    @Test
    fun installerAsksForUnknownSourcesFirst() {
        val verified = File(context.cacheDir, "updates/verified.apk").apply { parentFile!!.mkdirs(); writeBytes(apk.readBytes()) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val packages = shadowOf(context.packageManager)
        packages.setCanRequestPackageInstalls(false)
        assertFalse(ReleaseUpdates.openSystemInstaller(activity, verified))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        packages.setCanRequestPackageInstalls(true)
        assertTrue(ReleaseUpdates.openSystemInstaller(activity, verified))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.dravolin.importer.fileprovider/updates/verified.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
