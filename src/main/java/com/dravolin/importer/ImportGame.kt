/*
 * Lists the games the import flow supports, each with a code, short and full title, accent color
 * and icon, and resolves a game from its code.
 */
package com.dravolin.importer

import androidx.compose.ui.graphics.Color

/** Per-game code, titles, accent and icon for the import flow. */
enum class ImportGame(val code: String, val short: String, val title: String, val accent: Color, val iconRes: Int) {
    HSR("HSR", "HSR", "Honkai: Star Rail", Cosmic.cyan, R.drawable.game_hsr_icon),
    GENSHIN("GENSHIN", "Genshin", "Genshin Impact", Cosmic.violet, R.drawable.game_genshin_icon),
    ZZZ("ZZZ", "ZZZ", "Zenless Zone Zero", Cosmic.yellow, R.drawable.game_zzz_icon),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so a null or unknown code, or "hsr", gives null.
         */
        fun find(code: String?): ImportGame? = entries.firstOrNull { it.code == code }
    }
}
