package com.dravolin.importer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Material 3 dark theme built from [Cosmic]'s colours. */
@Composable
internal fun CosmicTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cosmic.cyan,
            onPrimary = Color.Black,
            secondary = Cosmic.violet,
            onSecondary = Cosmic.white,
            tertiary = Cosmic.gold,
            background = Cosmic.bg,
            onBackground = Cosmic.white,
            surface = Cosmic.surface,
            onSurface = Cosmic.white,
            surfaceVariant = Cosmic.high,
            onSurfaceVariant = Cosmic.sub,
            outline = Cosmic.muted,
        ),
        content = content,
    )
}

/** Primary call to action on the brand's cyan gradient; greyed out while disabled. */
@Composable
internal fun ActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(15.dp)
    Box(
        modifier.clip(shape)
            .background(if (enabled) Cosmic.primary else SolidColor(Cosmic.high), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.Black else Cosmic.muted, fontWeight = FontWeight.ExtraBold)
    }
}

/** Secondary action: an outlined button that stays quiet beside [ActionButton]. */
@Composable
internal fun QuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        border = BorderStroke(1.dp, Cosmic.cyan.copy(alpha = .35f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Cosmic.cyan),
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}
