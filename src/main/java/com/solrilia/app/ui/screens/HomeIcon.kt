package com.solrilia.app.ui.screens

/**
 * Private, so this enum is visible only within this file.
 */
private enum class HomeIcon {
    LIVE, MOVIES, SERIES, CATCHUP, SETTINGS
}
