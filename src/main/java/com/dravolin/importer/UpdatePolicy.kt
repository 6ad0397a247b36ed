/*
 * Checks update data against fixed rules: the manifest origin, the APK link's origin and path, the
 * hash format, version ordering and download size.
 */
package com.dravolin.importer

import java.net.URI

object UpdatePolicy {
    const val APP_ID = "com.dravolin.importer"
    const val GLOBAL_ORIGIN = "https://pullstats.example"
    const val RU_ORIGIN = "https://ru.pullstats.example"
    const val MANIFEST_URL = "$GLOBAL_ORIGIN/android/latest.json"
    const val MAX_APK_BYTES = 250L * 1024L * 1024L

    fun manifestUrl(origin: String): String {
        // Any other origin throws IllegalArgumentException instead of building an address.
        require(origin == GLOBAL_ORIGIN || origin == RU_ORIGIN)
        return "$origin/android/latest.json"
    }

    fun isOfficialApkUrl(value: String, expectedOrigin: String? = null): Boolean {
        return try {
            val uri = URI(value)
            // The origin is built from the raw authority, so a port or user info makes it differ
            // from both allowed origins and the check returns false.
            val origin = "https://${uri.rawAuthority}"
            uri.scheme == "https" &&
                (origin == GLOBAL_ORIGIN || origin == RU_ORIGIN) &&
                (expectedOrigin == null || origin == expectedOrigin) &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.rawPath?.matches(Regex("/android/gacha-tracker-android-[0-9]+\\.[0-9]+\\.[0-9]+-[0-9]+\\.apk")) == true
        } catch (_: Exception) {
            false
        }
    }

    fun isSha256(value: String) = value.matches(Regex("[a-f0-9]{64}"))

    /**
     * For example, installed 5 and candidate 6 pass, while a candidate of 0 or one above
     * Int.MAX_VALUE fails.
     */
    fun isNewer(installed: Long, candidate: Long) =
        candidate > installed && candidate in 1L..Int.MAX_VALUE.toLong()

    /**
     * Both bounds are inclusive: from 100,000 bytes up to 250 MiB (262,144,000 bytes).
     */
    fun safeSize(size: Long) = size in 100_000..MAX_APK_BYTES
}
