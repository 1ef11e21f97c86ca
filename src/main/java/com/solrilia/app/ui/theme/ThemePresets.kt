/*
 * Maps each ThemePreset to a fixed ThemePalette and applies that palette to an SfTheme. palette()
 * is a when expression with no else branch, so it must cover every preset value. withPreset calls
 * palette() and then writes each of the eleven colors into the same-named SfTheme field through
 * copy.
 */
package com.solrilia.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.solrilia.app.settings.ThemePreset

/**
 * The color palette for each [ThemePreset].
 */
fun ThemePreset.palette(): ThemePalette = when (this) {
    // Every literal is an ARGB value with alpha 0xFF, so all palette colors are fully opaque. In
    // this preset, focus has the same value as primary and focusText has the same value as
    // background.
    ThemePreset.MIDNIGHT -> ThemePalette(
        primary = Color(0xFF22D3EE),
        secondary = Color(0xFF111827),
        background = Color(0xFF060910),
        surface = Color(0xFF0A0E18),
        surfaceElevated = Color(0xFF111827),
        text = Color(0xFFF2F7FA),
        textMuted = Color(0xFF8B9BB0),
        accent = Color(0xFF7DF9FF),
        danger = Color(0xFFF07178),
        focus = Color(0xFF22D3EE),
        focusText = Color(0xFF060910),
    )
    // Here primary and accent share one value, while focus gets a separate value.
    ThemePreset.CINEMA -> ThemePalette(
        primary = Color(0xFFE0B84A),
        secondary = Color(0xFF1A1A1A),
        background = Color(0xFF0B0B0B),
        surface = Color(0xFF161616),
        surfaceElevated = Color(0xFF222222),
        text = Color(0xFFF5F5F0),
        textMuted = Color(0xFFA3A39A),
        accent = Color(0xFFE0B84A),
        danger = Color(0xFFE57373),
        focus = Color(0xFFF0E6C8),
        focusText = Color(0xFF14110A),
    )
    // Unlike MIDNIGHT, focus here is its own value rather than a copy of primary.
    ThemePreset.OCEAN -> ThemePalette(
        primary = Color(0xFF2EC4B6),
        secondary = Color(0xFF0F2F33),
        background = Color(0xFF071A1C),
        surface = Color(0xFF0D262A),
        surfaceElevated = Color(0xFF14353A),
        text = Color(0xFFE8F7F5),
        textMuted = Color(0xFF8FB5B1),
        accent = Color(0xFF3DDC97),
        danger = Color(0xFFFF6B6B),
        focus = Color(0xFFD7FFF6),
        focusText = Color(0xFF06201C),
    )
    // EMBER sets every field to a distinct value.
    ThemePreset.EMBER -> ThemePalette(
        primary = Color(0xFFFF6B35),
        secondary = Color(0xFF2A1A14),
        background = Color(0xFF120C0A),
        surface = Color(0xFF1C1410),
        surfaceElevated = Color(0xFF2A1C16),
        text = Color(0xFFFFF4EC),
        textMuted = Color(0xFFB8A396),
        accent = Color(0xFFFF8F5A),
        danger = Color(0xFFFF5C5C),
        focus = Color(0xFFFFE4D4),
        focusText = Color(0xFF1A0E08),
    )
    // SLATE, like OCEAN and EMBER, gives focus and focusText values not reused by any other field
    // in its palette.
    ThemePreset.SLATE -> ThemePalette(
        primary = Color(0xFF7EB6D9),
        secondary = Color(0xFF1C2430),
        background = Color(0xFF0E1318),
        surface = Color(0xFF161D26),
        surfaceElevated = Color(0xFF222B36),
        text = Color(0xFFE8EEF4),
        textMuted = Color(0xFF93A0AE),
        accent = Color(0xFF9CC9E8),
        danger = Color(0xFFE88A8A),
        focus = Color(0xFFE4ECF4),
        focusText = Color(0xFF10161C),
    )
}

/**
 * Copy this [SfTheme] with the colors of [preset]; every other setting is kept.
 */
fun SfTheme.withPreset(preset: ThemePreset): SfTheme {
    // Each call to palette() builds a new ThemePalette from the table above.
    val p = preset.palette()
    // Only the listed color fields are replaced. A new ThemePalette field needs its own line here,
    // or the theme keeps its previous value for that color.
    return copy(
        primary = p.primary,
        secondary = p.secondary,
        background = p.background,
        surface = p.surface,
        surfaceElevated = p.surfaceElevated,
        text = p.text,
        textMuted = p.textMuted,
        accent = p.accent,
        danger = p.danger,
        focus = p.focus,
        focusText = p.focusText,
    )
}
