package com.rentania.upspm.ui

import androidx.compose.ui.graphics.Color

/**
 * The app's colours and design tokens; the composables build their surfaces, text, rules and focus
 * from these fields.
 */
data class Palette(
    val accent: Color,
    val accentDeep: Color,
    val brand: Color,
    val brandDeep: Color,
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceHigh: Color,
    val outline: Color,
    val control: Color,
    val text: Color,
    val textMuted: Color,
    val rule: Color,
    val topBar: Color,
    val lightAccentContainer: Color,
    val lightOnAccentContainer: Color,
    /** corner radius */
    val radius: Float,
    val amber: Color = Color(0xFFF2B84B),    // warning
    val green: Color = Color(0xFF3DD68C),    // completion states
    val errorRed: Color = Color(0xFFFF6B6B), // error
    val design: DesignTokens = DesignTokens.Dark,
)
