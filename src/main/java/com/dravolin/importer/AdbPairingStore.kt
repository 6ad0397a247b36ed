package com.dravolin.importer

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

internal object AdbPairingStore {
    private const val PREFS = "adb_pairing"
    private const val PAIRED_KEY = "paired_key_digest"
    private const val TRACKED = "key_tracking_initialized"

    /**
     * Synchronized on the object, so this check-then-edit never interleaves with rememberSuccess.
     */
    @Synchronized fun hasSavedPair(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val digest = keyDigest(context)
        if (!prefs.getBoolean(TRACKED, false)) {
            // Keys paired before tracking existed (the earlier flag) are treated as paired and
            // their digest is recorded; only a later key change clears the pair.
            val paired = digest != null && prefs.getBoolean("successfully_paired", false)
            prefs.edit().putBoolean(TRACKED, true).remove("successfully_paired")
                .putString(PAIRED_KEY, digest.takeIf { paired }).apply()
            return paired
        }
        // A missing or unreadable key never counts as paired, even if a digest was stored.
        if (digest == null || digest != prefs.getString(PAIRED_KEY, null)) {
            // Remove the persisted marker immediately once the key no longer matches.
            prefs.edit().remove(PAIRED_KEY).apply()
            return false
        }
        return true
    }

    /**
     * Binds the pair to the current key digest, so a later key change fails the match.
     */
    @Synchronized fun rememberSuccess(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(TRACKED, true).putString(PAIRED_KEY, keyDigest(context)).apply()
    }

    /**
     * Lowercase hex SHA-256 of the key file, 64 characters; null when the file is absent or
     * unreadable.
     */
    private fun keyDigest(context: Context): String? {
        val key = File(context.filesDir, "adb_private_key.pem")
        if (!key.isFile) return null
        return try {
            MessageDigest.getInstance("SHA-256").digest(key.readBytes())
                .joinToString("") { "%02x".format(it) }
        } catch (_: IOException) {
            null
        }
    }
}
