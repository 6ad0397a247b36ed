/*
 * Finds an import URL for a chosen game inside log text and reports clues about what the log
 * contains. scan undoes JSON and HTML escaping, gathers plain and percent-encoded https links,
 * decodes the encoded ones and keeps the last link that accepts approves. detect returns only that
 * URL, and otherGame reruns detect for each other game code, so all three share the rules held in
 * accepts.
 */
package com.dravolin.importer

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

internal object GachaLinkDetector {
    private const val MAX_URL_LENGTH = 8_000

    /**
     * url is null when no candidate passed accepts; the three flags are plain substring checks on
     * the unescaped log and are set even when url is null.
     */
    data class Evidence(
        val url: String?,
        val sawGameWebView: Boolean,
        val sawOfficialDomain: Boolean,
        val sawAuthkeyMarker: Boolean,
    )

    private val urls = Regex(
        "https?://[0-9a-z%._~/?=&#;:+,\\-]+",
        RegexOption.IGNORE_CASE,
    )
    private val encodedUrls = Regex(
        """https?%3a%2f%2f[0-9a-z%._/?=&#;:+\-]+""",
        RegexOption.IGNORE_CASE,
    )

    // Hosts accepted either exactly or as a parent domain.
    private val allowed = listOf(
        "hoyoverse.com",
        "mihoyo.com",
    )

    private fun unwrap(source: String): String = source
        .replace("\\/", "/")
        .replace("\\u0026", "&", ignoreCase = true)
        .replace("\\u003d", "=", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
        .replace("&#38;", "&")
        .replace("&quot;", "\"")

    fun scan(logText: String, game: String): Evidence {
        val expanded = unwrap(logText)
        // Literal and percent-encoded URLs are both considered; the last acceptable one wins.
        val literal = urls.findAll(expanded).map { it.value.trimEnd('.', ',', ';', ':') }.toList()
        val encoded = encodedUrls.findAll(expanded).mapNotNull {
            try {
                // A malformed percent sequence makes decode throw; that candidate is dropped
                // instead of ending the scan.
                URLDecoder.decode(it.value, "UTF-8")
            } catch (e: Exception) {
                null
            }
        }.toList()
        // Literal matches come first in the combined list, so any accepted encoded URL wins over
        // every accepted literal one.
        val url = (literal + encoded).lastOrNull { accepts(it, game) }
        return Evidence(
            url = url,
            sawGameWebView = expanded.contains("OnGetWebViewPageFinish", ignoreCase = true),
            sawOfficialDomain = allowed.any { expanded.contains(it, ignoreCase = true) },
            sawAuthkeyMarker = expanded.contains("authkey=", ignoreCase = true) ||
                expanded.contains("authkey%3d", ignoreCase = true),
        )
    }

    /** Returns the latest URL in the log that is accepted for [game], or null. */
    fun detect(logText: String, game: String): String? =
        scan(logText, game).url

    /** Returns another supported game for which this same log yields a valid import URL. */
    fun otherGame(logText: String, selected: String): String? {
        // Codes are tried in the fixed order HSR, GENSHIN, ZZZ, and each try rescans the whole
        // log.
        return listOf("HSR", "GENSHIN", "ZZZ").firstOrNull { it != selected && detect(logText, it) != null }
    }

    fun accepts(input: String, game: String): Boolean {
        if (input.length !in 50..MAX_URL_LENGTH) return false
        val uri = try {
            URI(input)
        } catch (e: Exception) {
            return false
        }
        // Only https with no user info and no explicit port passes; a URL with :443 is rejected
        // because its port is 443, not -1.
        if (!uri.scheme.equals("https", true) || uri.userInfo != null || uri.port != -1) return false
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return false
        // The trailing dot is stripped first, so a host ending in ".hoyoverse.com." still matches;
        // "xhoyoverse.com" fails because the suffix check needs the leading dot.
        if (allowed.none { host == it || host.endsWith(".$it") }) return false

        val query = uri.rawQuery ?: return false
        // Keys are lowercased and values left percent-encoded; pairs with no '=' or an empty key
        // are skipped, and for a repeated key toMap keeps the last value.
        val params = query.split("&").mapNotNull { pair ->
            val split = pair.indexOf('=')
            if (split <= 0) return@mapNotNull null
            pair.substring(0, split).lowercase(Locale.ROOT) to pair.substring(split + 1)
        }.toMap()
        val authkey = params["authkey"] ?: return false
        if (authkey.isBlank() || authkey.length > 4_096) return false

        // A missing game_biz becomes an empty string, which matches no prefix, so acceptance then
        // rests on the host alone; game_biz=hk4e_global passes GENSHIN but fails HSR and ZZZ.
        val detectedGame = try {
            URLDecoder.decode(params["game_biz"].orEmpty(), "UTF-8").lowercase(Locale.ROOT)
        } catch (e: Exception) {
            ""
        }
        // Either the host or the decoded game value must point at the game, and excluded prefixes must not match.
        return when (game) {
            "HSR" -> (host.contains("hkrpg") || detectedGame.startsWith("hkrpg")) &&
                !detectedGame.startsWith("hk4e") && !detectedGame.startsWith("nap")
            "GENSHIN" -> (host.contains("hk4e") || detectedGame.startsWith("hk4e")) &&
                !detectedGame.startsWith("hkrpg") && !detectedGame.startsWith("nap")
            "ZZZ" -> (host.contains("common") || detectedGame.startsWith("nap")) &&
                !detectedGame.startsWith("hkrpg") && !detectedGame.startsWith("hk4e")
            else -> false
        }
    }
}
