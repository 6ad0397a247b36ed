package com.dravolin.importer

import android.content.Context
import android.content.res.Configuration
import android.net.Uri

import java.util.Locale

/**
 * UI language selection and the site/distribution URLs derived from it and
 * from the linked account region.
 */
object AppLanguage {
    private const val GLOBAL_DISTRIBUTION = "https://pullstats.example"
    private const val RU_DISTRIBUTION = "https://ru.pullstats.example"

    data class Choice(val tag: String, val name: String)

    private const val PREFS = "importer_language_v1"
    private const val KEY = "tag"

    val choices = listOf(
        Choice("en", "English"),
        Choice("ru", "Русский"),
        Choice("ja", "日本語"),
        Choice("ko", "한국어"),
        Choice("de", "Deutsch"),
        Choice("id", "Bahasa Indonesia"),
        Choice("fr", "Français"),
        Choice("es", "Español"),
        Choice("pt-BR", "Português (Brasil)"),
        Choice("it", "Italiano"),
        Choice("tr", "Türkçe"),
        Choice("th", "ไทย"),
        Choice("vi", "Tiếng Việt"),
    )

    fun selected(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // A stored tag that is missing or no longer listed falls through to the device locale;
        // `!!` holds because a match means it equalled a non-null tag.
        if (choices.any { it.tag == stored }) return stored!!
        val device = context.resources.configuration.locales[0].toLanguageTag()
        // Exact tag match first (case-insensitive), then by primary language.
        choices.firstOrNull { it.tag.equals(device, ignoreCase = true) }?.let {
            return it.tag
        }
        // This is a case-sensitive primary-language fallback: "pt-PT" maps to "pt-BR" and "en-US"
        // to "en".
        choices.firstOrNull {
            it.tag.substringBefore('-') == device.substringBefore('-')
        }?.let { return it.tag }
        return "en"
    }

    fun set(context: Context, tag: String) {
        // Unknown tags throw IllegalArgumentException and are never persisted.
        require(choices.any { it.tag == tag })
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, tag).apply()
    }

    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(selected(context))
        // Layout direction is set together with the locale so right-to-left languages mirror the
        // layout.
        val config = Configuration(context.resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return context.createConfigurationContext(config)
    }

    // A linked account region takes precedence over the chosen language.
    internal fun chooseSiteHost(
        linkedRegion: String?, chosenLanguage: String
    ): String = when (linkedRegion) {
        "ru" -> RU_DISTRIBUTION
        "global" -> GLOBAL_DISTRIBUTION
        else -> if (chosenLanguage == "ru") RU_DISTRIBUTION else GLOBAL_DISTRIBUTION
    }

    /**
     * This can differ from distributionHost: region "global" with language "ru" gives the global
     * site but the RU distribution.
     */
    fun siteHost(context: Context): String =
        chooseSiteHost(
            AndroidDeviceIdentity.active(context)?.region, selected(context)
        )

    /** RU distribution when either the language or the linked region is "ru". */
    internal fun distributionHostForLocale(
        locale: String,
        linkedRegion: String? = null,
    ): String =
        if (locale == "ru" || linkedRegion == "ru") {
            RU_DISTRIBUTION
        } else {
            GLOBAL_DISTRIBUTION
        }

    fun distributionHost(context: Context): String =
        distributionHostForLocale(
            selected(context), AndroidDeviceIdentity.active(context)?.region)

    /** Account settings page listing the linked Android devices. */
    fun deviceManagementUrl(context: Context): String =
        accountSettingsUrl(siteHost(context), selected(context))

    internal fun accountSettingsUrl(host: String, locale: String): String {
        val prefix =
            if (
                locale == "en" || host == RU_DISTRIBUTION ||
                (host == GLOBAL_DISTRIBUTION && locale == "ru")
            ) ""
            else "/$locale"
        return "$host$prefix/profile#android-devices"
    }

    fun websiteUrl(context: Context, game: String, uid: String? = null): String {
        val host = siteHost(context)
        // For example, the global host with "ja" and game "HSR" gives
        // ".../ja/upload?method=mobile&game=hsr".
        val prefix =
            if (host == RU_DISTRIBUTION || selected(context) in listOf("en", "ru")) "/upload"
            else "/${selected(context)}/upload"
        val base = "$host$prefix?method=mobile&game=${game.lowercase(Locale.ROOT)}"
        // A UID that normalises to null leaves out gameUid entirely.
        val normalized = ImporterSelection.normalizeUid(uid) ?: return base
        return "$base&gameUid=${Uri.encode(normalized)}"
    }

    /**
     * Upload page URL for the game, with an optional upload id and the expected
     * game UID when it differs from the active one.
     */
    fun importUrl(
        context: Context,
        game: String,
        uid: String? = null,
        uploadId: String? = null,
        expectedUid: String? = null,
    ): String {
        // Only these upper-case names are accepted; anything else throws IllegalArgumentException.
        require(game == "HSR" || game == "GENSHIN" || game == "ZZZ")
        val base = withMobileUploadId(websiteUrl(context, game, uid), game, uploadId)
        val normalizedExpected = ImporterSelection.normalizeUid(expectedUid)
        val normalizedActive = ImporterSelection.normalizeUid(uid)
        // expectedGameUid is added only when it differs from the active UID, including when there
        // is no active UID.
        return if (normalizedExpected != null && normalizedExpected != normalizedActive)
            "$base&expectedGameUid=${Uri.encode(normalizedExpected)}"
        else base
    }

    internal fun withMobileUploadId(
        url: String,
        game: String,
        uploadId: String?,
    ): String {
        require(game == "HSR" || game == "GENSHIN" || game == "ZZZ")
        val prefix = "mobile_${game.lowercase(Locale.ROOT)}_"
        // An upload id must be "mobile_<game>_" plus 32 lowercase hex characters, e.g.
        // "mobile_zzz_" + 32 hex. Any other value is dropped and the URL is returned unchanged.
        val id =
            uploadId?.takeIf {
                it.startsWith(prefix) &&
                    it.removePrefix(prefix).matches(Regex("[0-9a-f]{32}"))
            } ?: return url
        return "$url&uploadId=$id"
    }

    fun videoUrl(context: Context): String =
        "${distributionHost(context)}/android/guide/${if (selected(context) == "ru") "ru.mp4" else "en.mp4"}"

    fun videoPageUrl(context: Context): String {
        val host = distributionHost(context)
        // A language prefix is added only on the global host for languages other than en and ru.
        val prefix = if (host == GLOBAL_DISTRIBUTION && selected(context) !in listOf("en", "ru")) "/${selected(context)}" else ""
        return "$host$prefix/app#video-guide"
    }
}
