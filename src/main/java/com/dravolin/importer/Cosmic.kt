package com.dravolin.importer

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colors and gradients shared by the importer's screens.
 */
internal object Cosmic {
    val void = Color(0xFF050510)
    val bg = Color(0xFF0A0A1A)
    val surface = Color(0xFF0F0F23)
    val high = Color(0xFF1A1A35)
    val cyan = Color(0xFF22D3EE)
    val cyanDark = Color(0xFF0891B2)
    val violet = Color(0xFFA855F7)
    val lilac = Color(0xFFC084FC)
    val gold = Color(0xFFFBBF24)
    val yellow = Color(0xFFFACC15)
    val white = Color(0xFFFFFFFF)
    val sub = Color(0xFF9CA3AF)
    val muted = Color(0xFF6B7280)
    val green = Color(0xFF34D399)

    /** Brand gradient, cyan through violet to blue. */
    val brand = Brush.horizontalGradient(listOf(cyan, violet, Color(0xFF3B82F6)))

    /** Call-to-action gradient, cyan to darker cyan. */
    val primary = Brush.horizontalGradient(listOf(cyan, Color(0xFF06B6D4), cyanDark))
}
