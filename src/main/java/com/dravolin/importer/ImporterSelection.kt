/*
 * Stores which game is selected, each game's profile UID and a short-lived requested UID in a
 * private SharedPreferences file. Game codes are lowercased into the keys, and every UID passes
 * normalizeUid both when written and when read, so a bad stored value reads as absent. A requested
 * UID is saved with a timestamp and is only returned while it is younger than six hours.
 */
package com.dravolin.importer

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object ImporterSelection {
    private const val PREFS = "importer_selection"
    private const val SELECTED_GAME = "selected_game"

    /**
     * A missing or unknown stored code falls back to HSR.
     */
    fun selectedGame(context: Context): ImportGame =
        ImportGame.find(preferences(context).getString(SELECTED_GAME, null)) ?: ImportGame.HSR

    fun rememberGame(context: Context, game: ImportGame) {
        preferences(context).edit().putString(SELECTED_GAME, game.code).apply()
    }

    /**
     * Accepts 1 to 20 ASCII digits only: "80012345" passes, while "", "12a" and a 21-digit string
     * give null.
     */
    fun normalizeUid(value: String?): String? =
        value?.takeIf { it.length in 1..20 && it.all { char -> char in '0'..'9' } }

    fun savedUid(context: Context, game: ImportGame): String =
        normalizeUid(preferences(context).getString(uidKey(game.code), null)) ?: ""

    /**
     * An unknown game or an invalid UID is ignored without writing anything.
     */
    fun rememberUid(context: Context, game: String, uid: String) {
        val importGame = ImportGame.find(game) ?: return
        val normalized = normalizeUid(uid) ?: return
        preferences(context).edit().putString(uidKey(importGame.code), normalized).apply()
    }

    /**
     * The timestamp goes under the same key with "_at" added, and requestedUid uses it to expire
     * the value.
     */
    fun rememberRequestedUid(context: Context, game: String, uid: String) {
        val importGame = ImportGame.find(game) ?: return
        val normalized = normalizeUid(uid) ?: return
        preferences(context).edit()
            .putString(requestedKey(importGame.code), normalized)
            .putLong(requestedKey(importGame.code) + "_at", System.currentTimeMillis())
            .apply()
    }

    fun requestedUid(
        context: Context,
        game: String,
        now: Long = System.currentTimeMillis(),
    ): String? {
        val importGame = ImportGame.find(game) ?: return null
        val key = requestedKey(importGame.code)
        val prefs = preferences(context)
        // If no timestamp was stored, it reads as 0, so the age is huge and the value is treated
        // as expired.
        val age = now - prefs.getLong("${key}_at", 0L)
        val candidate = normalizeUid(prefs.getString(key, null)) ?: return null
        // The age must be from 0 to 6 hours: a value saved 7 hours ago gives null, and a clock set
        // back before the save gives a negative age and also null.
        return candidate.takeIf { age in 0..REQUESTED_UID_TTL_MS }
    }

    fun clearRequestedUid(context: Context, game: String) {
        val importGame = ImportGame.find(game) ?: return
        val key = requestedKey(importGame.code)
        // Both the UID and its timestamp are removed, so a later save starts its own time limit.
        preferences(context).edit().remove(key).remove(key + "_at").apply()
    }

    private fun requestedKey(game: String): String = "requested_uid_" + game.lowercase(Locale.ROOT)

    /**
     * Six hours, which is 21,600,000 ms.
     */
    private const val REQUESTED_UID_TTL_MS = 6 * 60 * 60 * 1000L

    private fun uidKey(game: String): String = "profile_uid_" + game.lowercase(Locale.ROOT)

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
