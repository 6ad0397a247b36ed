/*
 * Shows the setup guide as one scrolling page with a back button, a language picker, a shortcut to
 * the system developer options screen, a video block and eleven numbered steps that expand one at
 * a time. GuideActivity handles the platform side: it applies the saved language to its base
 * context, colors the system bars and hands callbacks to GuideScreen. GuideScreen only renders and
 * reports taps through those callbacks; the open step is the single piece of state it keeps.
 */
package com.dravolin.importer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GuideActivity : ComponentActivity() {

    /**
     * The wrapped context becomes the base before onCreate, so every resource lookup the activity
     * makes, including the strings read in GuideScreen, goes through what AppLanguage.wrap
     * returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use Cosmic.bg so they blend with the page background drawn below.
        window.statusBarColor = Cosmic.bg.toArgb()
        window.navigationBarColor = Cosmic.bg.toArgb()
        setContent {
            CosmicTheme {
                // Back finishes this activity; a language pick stores the tag and calls recreate
                // so attachBaseContext runs again with the new language; the settings callback
                // opens the system developer options screen.
                GuideScreen(
                    onBack = { finish() },
                    language = AppLanguage.selected(this),
                    onLanguage = { tag ->
                        AppLanguage.set(this, tag)
                        recreate()
                    },
                    onSettings = {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    },
                )
            }
        }
    }
}

/**
 * Draws the whole guide in one vertically scrolling Column whose only state is the index of the
 * open step.
 */
@Composable
private fun GuideScreen(
    onBack: () -> Unit,
    language: String,
    onLanguage: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // Each entry pairs a title string id with a body string id; list order fixes the step numbers,
    // so inserting an entry renumbers everything after it.
    val steps = listOf(
        R.string.guide_intro_title to R.string.guide_intro_body,
        R.string.guide_dev_title to R.string.guide_dev_body,
        R.string.guide_makers_title to R.string.guide_makers_body,
        R.string.guide_debug_title to R.string.guide_debug_body,
        R.string.guide_pair_title to R.string.guide_pair_body,
        R.string.guide_switch_title to R.string.guide_switch_body,
        R.string.guide_ports_title to R.string.guide_ports_body,
        R.string.guide_site_title to R.string.guide_site_body,
        R.string.guide_game_title to R.string.guide_game_body,
        R.string.guide_import_title to R.string.guide_import_body,
        R.string.guide_errors_title to R.string.guide_errors_body,
    )
    // Starts at 0, so the first step is open on entry; plain remember does not survive recreate,
    // so after a language change the first step opens again.
    var selected by remember { mutableIntStateOf(0) }

    // verticalScroll comes before the inset and 20dp paddings, so those paddings sit inside the
    // scrolled content while the background fills the whole screen.
    Column(
        Modifier.fillMaxSize().background(Cosmic.bg).verticalScroll(rememberScrollState())
            .statusBarsPadding().navigationBarsPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // clip precedes clickable so the press ripple stays inside the rounded corners; the
            // settings button and step headers use the same order.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable { onBack() },
                shape = RoundedCornerShape(14.dp),
                color = Cosmic.surface,
                border = BorderStroke(1.dp, Color.White.copy(alpha = .12f)),
            ) {
                Text("← Settings", Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = Cosmic.white, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            Surface(shape = CircleShape, color = Cosmic.cyan.copy(alpha = .09f), border = BorderStroke(1.dp, Cosmic.cyan.copy(alpha = .25f))) {
                Text(
                    "?",
                    Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
                    color = Cosmic.cyan,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // Arrangement.End pushes the language menu to the right edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            LanguageMenu(selected = language, onSelect = onLanguage)
        }

        Spacer(Modifier.height(4.dp))
        Text("GACHA TRACKER  /  GUIDE", color = Cosmic.cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
        Text(stringResource(R.string.guide_title), color = Cosmic.white, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 38.sp)
        Text(stringResource(R.string.guide_subtitle), color = Cosmic.sub, fontSize = 14.sp, lineHeight = 20.sp)
        Surface(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).clickable { onSettings() },
            shape = RoundedCornerShape(15.dp),
            color = Cosmic.cyan,
        ) {
            Text("Open Settings", Modifier.padding(vertical = 12.dp), color = Color.Black, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        }

        AndroidGuideVideo()

        // Destructuring pulls the two resource ids out of each pair; index drives both the shown
        // number and the open check.
        steps.forEachIndexed { index, (titleId, bodyId) ->
            val isOpen = selected == index
            // animateContentSize animates the card height while the body below appears or
            // disappears.
            Surface(
                modifier = Modifier.fillMaxWidth().animateContentSize(),
                shape = RoundedCornerShape(20.dp),
                color = if (isOpen) Cosmic.high else Cosmic.surface,
                border = BorderStroke(1.dp, if (isOpen) Cosmic.cyan.copy(alpha = .36f) else Color.White.copy(alpha = .09f)),
            ) {
                Column {
                    Row(
                        // Tapping the open step collapses it; -1 means no step is open.
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp)).clickable { selected = if (isOpen) -1 else index }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(32.dp).background(if (isOpen) Cosmic.cyan.copy(alpha = .16f) else Color.White.copy(alpha = .05f), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Numbers are one-based, so index 0 shows as 1 and the last of the
                            // eleven steps as 11.
                            Text("${index + 1}", color = if (isOpen) Cosmic.cyan else Cosmic.sub, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(titleId), Modifier.weight(1f), color = Cosmic.white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(if (isOpen) "−" else "+", color = Cosmic.cyan, fontSize = 21.sp)
                    }
                    // The body is composed only while its step is open; because selected holds a
                    // single index, at most one body is visible at a time.
                    AnimatedVisibility(isOpen) {
                        Column(Modifier.padding(start = 17.dp, end = 17.dp, bottom = 19.dp)) {
                            HorizontalDivider(color = Color.White.copy(alpha = .08f))
                            Spacer(Modifier.height(14.dp))
                            Text(stringResource(bodyId), color = Cosmic.sub, fontSize = 13.sp, lineHeight = 21.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // The footer closes the page, and the trailing spacer keeps it clear of the bottom edge.
        Text(stringResource(R.string.guide_footer), Modifier.fillMaxWidth(), color = Cosmic.muted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
        Spacer(Modifier.height(20.dp))
    }
}
