package com.solrilia.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.solrilia.app.data.AppColors
import com.solrilia.app.data.BootstrapResponse

/**
 * [base] branded by the panel's bootstrap: colours, app name, tagline and logo, login copy,
 * maintenance state and the service endpoint. A missing section or an explicit JSON null keeps
 * the base value. The endpoint is the one PanelApi.toServiceEndpoints puts first, each field
 * falling back to the service block.
 */
fun fromBootstrap(base: SfTheme, bootstrap: BootstrapResponse): SfTheme {
    val branding = bootstrap.branding
    val login = bootstrap.login
    val system = bootstrap.system
    val e = bootstrap.endpoints?.firstOrNull() ?: bootstrap.endpoint
    val s = bootstrap.service
    return base.applyPanelColors(bootstrap.colors).copy(
        appName = branding?.appName ?: base.appName,
        tagline = branding?.tagline ?: base.tagline,
        logoUrl = branding?.logoUrl ?: base.logoUrl,
        loginTitle = login?.title ?: base.loginTitle,
        loginSubtitle = login?.subtitle ?: base.loginSubtitle,
        loginBackgroundUrl = login?.backgroundUrl ?: base.loginBackgroundUrl,
        showRememberMe = login?.showRememberMe ?: base.showRememberMe,
        loginFooter = login?.footerText ?: base.loginFooter,
        maintenance = system?.maintenance ?: base.maintenance,
        maintenanceMessage = system?.maintenanceMessage ?: base.maintenanceMessage,
        endpointLabel = e?.displayName ?: s?.displayName ?: base.endpointLabel,
        endpointUrl = e?.primaryUrl?.takeIf { it.isNotBlank() } ?: s?.baseUrl ?: base.endpointUrl,
        providerType = e?.type ?: s?.providerType ?: base.providerType,
        lockServer = e?.lockServer ?: s?.lockServer ?: base.lockServer,
    )
}

/**
 * This theme with each parseable hex colour of [colors] ("#RRGGBB" or "#AARRGGBB") laid over the
 * colour of the same name. A null [colors], or a null or unparseable value, keeps the colour.
 * AppColors.success has no SfTheme counterpart.
 */
fun SfTheme.applyPanelColors(colors: AppColors?): SfTheme {
    if (colors == null) return this
    return copy(
        primary = hexColor(colors.primary) ?: primary,
        secondary = hexColor(colors.secondary) ?: secondary,
        background = hexColor(colors.background) ?: background,
        surface = hexColor(colors.surface) ?: surface,
        surfaceElevated = hexColor(colors.surfaceElevated) ?: surfaceElevated,
        text = hexColor(colors.text) ?: text,
        textMuted = hexColor(colors.textMuted) ?: textMuted,
        accent = hexColor(colors.accent) ?: accent,
        danger = hexColor(colors.danger) ?: danger,
    )
}

/** Two-argument form of [SfTheme.applyPanelColors]; its own JVM name keeps the signatures apart. */
@JvmName("applyPanelColorsTo")
fun applyPanelColors(theme: SfTheme, colors: AppColors?): SfTheme = theme.applyPanelColors(colors)

private fun hexColor(value: String?): Color? {
    val hex = value?.trim()?.removePrefix("#") ?: return null
    if (!hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return null
    return when (hex.length) {
        6 -> Color(0xFF000000 or hex.toLong(16))
        8 -> Color(hex.toLong(16))
        else -> null
    }
}
