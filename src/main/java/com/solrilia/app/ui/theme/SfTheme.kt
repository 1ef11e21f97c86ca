package com.solrilia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The look and behaviour of the TV app: colors, branding, login and hero copy,
 * maintenance state and the server endpoint settings.
 */
data class SfTheme(
    // Colors
    val primary: Color = Color(0xFF22D3EE),
    val secondary: Color = Color(0xFF111827),
    val background: Color = Color(0xFF060910),
    val surface: Color = Color(0xFF0A0E18),
    val surfaceElevated: Color = Color(0xFF111827),
    val text: Color = Color(0xFFF2F7FA),
    val textMuted: Color = Color(0xFF8B9BB0),
    val accent: Color = Color(0xFF7DF9FF),
    val danger: Color = Color(0xFFF07178),
    val focus: Color = Color(0xFF22D3EE),
    val focusText: Color = Color(0xFF060910),
    // Branding / copy
    val appName: String = "SolriLia",
    val tagline: String = "Add your service to start watching",
    val logoUrl: String = "",
    // Login page
    val loginTitle: String = "Welcome back",
    val loginSubtitle: String = "Sign in to start watching",
    val loginBackgroundUrl: String = "",
    val showRememberMe: Boolean = true,
    val loginFooter: String = "",
    // Maintenance
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "",
    // Hero
    val heroEnabled: Boolean = true,
    val heroTitle: String = "Watch anywhere",
    val heroSubtitle: String = "Live TV and on-demand",
    val heroCta: String = "Browse Live",
    // Server endpoint
    val endpointLabel: String = "",
    val endpointUrl: String = "",
    val providerType: String = "xtream",
    val lockServer: Boolean = true,
)
