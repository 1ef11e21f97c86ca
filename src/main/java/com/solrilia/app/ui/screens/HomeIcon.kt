package com.solrilia.app.ui.screens

/**
 * Glyphs of the Home dashboard tiles (HomeDashboard.kt draws them).
 */
enum class HomeIcon {
    LIVE, MOVIES, SERIES, CATCHUP, SETTINGS
}
