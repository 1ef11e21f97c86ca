package com.solrilia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

private val LocalSfTheme = staticCompositionLocalOf { SfTheme() }

/** The [SfTheme] provided by the nearest [SolriLiaTheme]; the default SfTheme outside one. */
val theme: SfTheme
    @Composable
    @ReadOnlyComposable
    get() = LocalSfTheme.current

/**
 * Provides [theme] to [content] and builds a dark MaterialTheme colour scheme from its colours, so
 * material3 widgets without explicit colours match the panel's look.
 */
@Composable
fun SolriLiaTheme(theme: SfTheme, content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = theme.primary,
        onPrimary = theme.focusText,
        secondary = theme.secondary,
        onSecondary = theme.text,
        tertiary = theme.accent,
        background = theme.background,
        onBackground = theme.text,
        surface = theme.surface,
        onSurface = theme.text,
        surfaceVariant = theme.surfaceElevated,
        onSurfaceVariant = theme.textMuted,
        error = theme.danger,
    )
    CompositionLocalProvider(LocalSfTheme provides theme) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
