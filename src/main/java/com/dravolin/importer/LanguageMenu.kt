/*
 * Renders a language picker whose trigger shows the entry matching the caller's tag and whose
 * dropdown lists every AppLanguage choice. flagEmoji turns a tag into a flag string through
 * FLAG_COUNTRY, and both the trigger and each menu row use it. The only local state is whether the
 * menu is open: clicking the trigger opens it, and dismissing it or clicking any row closes it.
 * The selection itself belongs to the caller, which passes it in as selected and hears about
 * changes only through onSelect.
 */
package com.dravolin.importer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Language picker: a compact, flag-led card trigger that opens a themed dropdown
// list of languages. Each option carries a flag glyph, with the currently-selected
// tag highlighted.

private val PanelColor = Color(0xFF15152B)
/**
 * The trigger's border and the dropdown's BorderStroke both use this, together with PanelColor, so
 * the two surfaces match.
 */
private val PanelBorder = Color.White.copy(alpha = 0.10f)

/** Locale tag -> ISO country code, used only to render the flag emoji. */
private val FLAG_COUNTRY = mapOf(
    "en" to "GB", "ru" to "RU", "ja" to "JP", "ko" to "KR", "de" to "DE",
    "id" to "ID", "fr" to "FR", "es" to "ES", "pt-BR" to "BR", "it" to "IT",
    "tr" to "TR", "th" to "TH", "vi" to "VN",
)

/** Regional-indicator flag emoji for a locale tag, or a globe when no country is mapped. */
fun flagEmoji(tag: String): String {
    // The lookup needs an exact key, so a tag such as "pt" or "EN" gets the globe even though
    // "pt-BR" and "en" have flags.
    val country = FLAG_COUNTRY[tag] ?: return "🌐"
    // Each uppercase letter is moved into the regional-indicator block that starts at U+1F1E6 for
    // 'A'. For "GB", 'G' becomes U+1F1EC and 'B' becomes U+1F1E7, and the pair renders as one
    // flag. toChars yields a surrogate pair because these code points lie above U+FFFF.
    return country.map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }.joinToString("")
}

/**
 * enabled only dims the trigger and blocks it from opening the menu. onSelect fires only when the
 * user picks a tag different from selected.
 */
@Composable
fun LanguageMenu(
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    // remember keeps the open flag across recompositions. It resets to closed if the composable
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // When selected matches no choice, the trigger falls back to the first entry, but no menu row
    // is highlighted because rows compare against selected directly. first() throws if choices is
    // empty.
    val current = AppLanguage.choices.firstOrNull { it.tag == selected }
        ?: AppLanguage.choices.first()
    // This animates the chevron between 0 and 180 degrees so the arrow points up while the menu is
    // open.
    val chevron by animateFloatAsState(
        if (expanded) 180f else 0f,
        label = "languageChevron",
    )
    val shape = RoundedCornerShape(10.dp)

    // The Box gives the DropdownMenu an anchor, so the menu opens from the trigger's top-start
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Compact trigger: only the flag + chosen name + chevron.
        Row(
            modifier = Modifier
                .alpha(if (enabled) 1f else 0.5f)
                .clip(shape)
                .background(PanelColor)
                .border(1.dp, PanelBorder, shape)
                .clickable(enabled = enabled, role = Role.DropdownList) { expanded = true }
                .semantics { contentDescription = "Language: ${current.name}" }
                .padding(horizontal = 11.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = flagEmoji(current.tag), fontSize = 15.sp)
            Text(
                text = current.name,
                color = Color(0xFFD1D5DB),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The description is null because the Row's semantics already announces the language.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = Cosmic.sub,
                modifier = Modifier.size(16.dp).rotate(chevron),
            )
        }

        // The width is fixed at 224dp and the height is capped at 390dp.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(224.dp).heightIn(max = 390.dp),
            shape = RoundedCornerShape(14.dp),
            containerColor = PanelColor,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, PanelBorder),
        ) {
            // Rows appear in the order of AppLanguage.choices, and the one whose tag equals
            // selected gets the cyan text, tint and check mark.
            AppLanguage.choices.forEach { choice ->
                val isSelected = choice.tag == selected
                // The click closes the menu before anything else. Clicking the already-selected
                // row only closes it, so callers never get an onSelect for the tag they already
                // hold.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = choice.name,
                            color = if (isSelected) Cosmic.cyan else Color(0xFFD1D5DB),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        expanded = false
                        if (!isSelected) onSelect(choice.tag)
                    },
                    leadingIcon = { Text(text = flagEmoji(choice.tag), fontSize = 16.sp) },
                    trailingIcon = {
                        if (isSelected) {
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = null,
                                tint = Cosmic.cyan,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (isSelected) Cosmic.cyan.copy(alpha = 0.15f) else Color.Transparent,
                        ),
                )
            }
        }
    }
}
