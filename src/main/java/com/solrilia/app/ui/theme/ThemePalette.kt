package com.solrilia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colors a preset supplies.
 */
data class ThemePalette(
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val text: Color,
    val textMuted: Color,
    val accent: Color,
    val danger: Color,
    val focus: Color,
    val focusText: Color,
)
