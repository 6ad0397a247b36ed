/*
 * Checks a remote release manifest for a newer build of this app, downloads and verifies its APK
 * in the cache, and hands it to the system installer. check throttles itself through shared
 * preferences, reads a size-capped JSON manifest and passes it to parse, which returns a Release
 * only when every field passes validation. downloadAndVerify re-validates that Release against the
 * current host and installed package, streams the APK while hashing it, then compares package
 * name, version and signer before renaming the file to verified.apk. openSystemInstaller takes
 * that file and either opens the unknown-sources settings screen or launches the installer through
 * a FileProvider URI.
 */
package com.dravolin.importer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ReleaseUpdates {
    /**
     * Preference file holding the time of the last attempt and the delay that must pass before the
     * next one.
     */
    private const val PREFS = "android_update_checks_v1"
    private const val LAST_CHECK = "last_check"
    private const val LAST_DELAY = "last_delay"
    private const val ONE_HOUR = 60L * 60L * 1_000L
    private const val SIX_HOURS = 6L * 60L * 60L * 1_000L

    /**
     * Built only by parse after validation; certificate is the lowercase hex SHA-256 of the
     * expected signing certificate, and downloadAndVerify checks these fields again.
     */
    data class Release(
        val name: String,
        val code: Long,
        val apkUrl: String,
        val size: Long,
        val sha256: String,
        val certificate: String,
        val notes: List<String>
    )

    /**
     * Returns null when throttled, when running under another package name, on any exception, or
     * when parse rejects the manifest.
     */
    fun check(context: Context): Release? {
        if (context.packageName != "com.dravolin.importer") return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = preferences.getLong(LAST_CHECK, 0L)
        val delay = preferences.getLong(LAST_DELAY, ONE_HOUR)
        /**
         * Example: with last at 10:00 and a one-hour delay, a call at 10:30 returns null while one
         * at 11:00 proceeds; if the clock moved backwards so that now is before last, the throttle
         * is skipped.
         */
        if (last > 0L && now >= last && now - last < delay) return null
        // A failed fetch retries after an hour; once metadata was fetched, the next check waits six hours.
        var backoff = false
        /**
         * The finally block records now on every attempt that passed the throttle, whether it
         * succeeded, failed or threw.
         */
        return try {
            val channelHost = AppLanguage.distributionHost(context)
            val connection = connect(UpdatePolicy.manifestUrl(channelHost))
            val json = try {
                limitedJson(connection)
            } finally {
                connection.disconnect()
            }
            // Set after the body was read but before parsing, so a manifest that parse rejects
            // still produces the six-hour delay.
            backoff = true
            parse(context, channelHost, json)
        } catch (e: Exception) {
            null
        } finally {
            preferences.edit().putLong(LAST_CHECK, now)
                .putLong(LAST_DELAY, if (backoff) SIX_HOURS else ONE_HOUR)
                .apply()
        }
    }

    private fun parse(context: Context, host: String, json: JSONObject): Release? {
        if (json.optInt("schemaVersion") != 1) return null
        if (json.optString("channel") != "stable") return null
        if (json.optString("applicationId") != "com.dravolin.importer") return null
        // A missing versionCode becomes -1 and is left to UpdatePolicy.isNewer to reject.
        val code = json.optLong("versionCode", -1L)
        val installed = installedInfo(context)
        if (!UpdatePolicy.isNewer(installed.longVersionCode, code)) return null
        // Accepts forms like 2.1.0 or 2.1.0-beta.1; a value like 2.1 makes parse return null.
        val name = json.optString("versionName").takeIf {
            it.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?"))
        } ?: return null
        val minSdk = json.optInt("minSdk", -1)
        // A missing minSdk reads as -1 and is rejected, as is any value below 30 or above the
        // device's SDK level.
        if (minSdk < 30 || minSdk > Build.VERSION.SDK_INT) return null
        val apkUrl = json.optString("apkUrl")
        if (!UpdatePolicy.isOfficialApkUrl(apkUrl, host)) return null
        val uri = URL(apkUrl)
        // The path must embed both name and code, e.g. name 2.1.0 and code 42 require
        // /android/gacha-tracker-android-2.1.0-42.apk.
        val expectedPath = "/android/gacha-tracker-android-$name-$code.apk"
        if (uri.path != expectedPath) return null
        val size = json.optLong("sizeBytes", -1L)
        val digest = json.optString("sha256")
        val certificate = json.optString("signingCertSha256")
        if (!UpdatePolicy.safeSize(size) || !UpdatePolicy.isSha256(digest)) return null
        // signer returns null for zero or several signers, which never equals the non-null
        // manifest string, so such installs never get an update.
        if (!UpdatePolicy.isSha256(certificate) || signer(installed) != certificate) return null
        // The notes array is required, limited to 40 entries of at most 500 characters each; any
        // violation rejects the whole manifest.
        val rawNotes = json.optJSONArray("notes") ?: return null
        if (rawNotes.length() > 40) return null
        val notes = ArrayList<String>(rawNotes.length())
        for (index in 0 until rawNotes.length()) {
            val note = rawNotes.optString(index)
            if (note.length > 500) return null
            notes.add(note)
        }
        return Release(name, code, apkUrl, size, digest, certificate, notes)
    }

    /**
     * Throws instead of returning null, and repeats the checks from parse because the Release may
     * have been kept while the distribution host or installed package changed.
     */
    fun downloadAndVerify(context: Context, release: Release): File {
        if (context.packageName != "com.dravolin.importer") {
            throw IllegalStateException("Check failed.")
        }
        val currentHost = AppLanguage.distributionHost(context)
        if (!UpdatePolicy.isOfficialApkUrl(release.apkUrl, currentHost) ||
            !UpdatePolicy.safeSize(release.size) || !UpdatePolicy.isSha256(release.sha256)) {
            throw IllegalStateException("Check failed.")
        }
        val installed = installedInfo(context)
        if (!UpdatePolicy.isNewer(installed.longVersionCode, release.code)) {
            throw IllegalStateException("Check failed.")
        }
        if (signer(installed) != release.certificate) {
            throw IllegalStateException("Check failed.")
        }
        val directory = File(context.cacheDir, "updates")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Unable to prepare update cache")
        }
        val temporary = File(directory, "pending.apk")
        val permanent = File(directory, "verified.apk")
        // Both files are removed first so a failed run never leaves an earlier verified.apk
        // behind.
        permanent.delete()
        temporary.delete()
        var finalized = false
        try {
            val connection = connect(release.apkUrl)
            var total = 0L
            try {
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IOException("APK unavailable")
                }
                val advertised = connection.contentLengthLong
                // A length of -1 means the server sent none, so only a known, different length is
                // rejected here; the byte count is enforced during the read.
                if (advertised > 0L && advertised != release.size) {
                    throw IOException("Unexpected APK size")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(64 * 1024)
                connection.inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Aborts as soon as the stream passes the declared size, before the
                            // extra bytes are written.
                            if (total > release.size) throw IOException("APK exceeds declared size")
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                        // Forces the bytes to disk before the package manager parses the file.
                        output.fd.sync()
                    }
                }
                // Lowercase hex, so a manifest digest in uppercase never matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                if (total != release.size || actual != release.sha256) {
                    throw IOException("APK integrity check failed")
                }
            } finally {
                connection.disconnect()
            }
            // The archive is parsed only after the body passed the size and hash checks and the
            // connection was closed.
            val archive = archiveInfo(context, temporary.absolutePath)
                ?: throw IOException("APK package unreadable")
            // The archive must carry the expected package, exact version code, and a single signer
            // matching both the manifest and the installed app.
            if (archive.packageName != "com.dravolin.importer" ||
                archive.longVersionCode != release.code ||
                signer(archive) != release.certificate ||
                signer(archive) != signer(installed)
            ) {
                throw IOException("APK signature or package mismatch")
            }
            // Only a fully verified file ever appears under the verified.apk name.
            if (!temporary.renameTo(permanent)) {
                throw IOException("Unable to finalize update")
            }
            finalized = true
            return permanent
        } finally {
            // Any throw before finalization removes the partial or unverified download.
            if (!finalized) temporary.delete()
        }
    }

    /**
     * Returns false after sending the user to the unknown-sources settings screen; the caller must
     * call again once permission is granted.
     */
    fun openSystemInstaller(context: Context, apk: File): Boolean {
        if (context.packageName != "com.dravolin.importer") {
            throw IllegalStateException("Check failed.")
        }
        val packageManager = context.packageManager
        if (!packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            context.startActivity(settings)
            return false
        }
        // Throws IllegalArgumentException if the provider with this authority is not configured to
        // serve the updates cache directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant the installer could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        return true
    }

    @Suppress("DEPRECATION")
    private fun installedInfo(context: Context): PackageInfo = if (Build.VERSION.SDK_INT >= 33) {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        )
    } else {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    @Suppress("DEPRECATION")
    private fun archiveInfo(context: Context, path: String): PackageInfo? = if (Build.VERSION.SDK_INT >= 33) {
        context.packageManager.getPackageArchiveInfo(
            path,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        )
    } else {
        context.packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    /**
     * Hex SHA-256 of the single signer's encoded certificate, or null when signing info is absent
     * or lists more than one signer.
     */
    private fun signer(info: PackageInfo): String? {
        val signatures = info.signingInfo?.apkContentsSigners
        if (signatures == null || signatures.size != 1) return null
        return sha256(signatures[0].toByteArray())
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun connect(address: String): HttpsURLConnection {
        val connection = URL(address).openConnection() as HttpsURLConnection
        // Redirects are not followed, so a redirect response reaches callers as a non-200 code and
        // fails.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        // Identity encoding keeps the advertised length equal to the bytes actually read.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-store")
        return connection
    }

    private fun limitedJson(connection: HttpsURLConnection): JSONObject {
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
            throw IOException("Metadata unavailable")
        }
        // The cap is checked against the header and again while reading, since the header may be
        // absent or wrong.
        if (connection.contentLengthLong > 32_768L) throw IOException("Metadata too large")
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Example: with 32,000 bytes buffered, a 4,096-byte read would reach 36,096 and
                // abort.
                if (output.size() + read > 32_768) throw IOException("Metadata too large")
                output.write(buffer, 0, read)
            }
        }
        return JSONObject(output.toString(StandardCharsets.UTF_8.name()))
    }
}
