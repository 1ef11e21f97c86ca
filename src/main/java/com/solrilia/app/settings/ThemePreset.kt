package com.solrilia.app.settings

// Colour palette.
enum class ThemePreset { MIDNIGHT, CINEMA, OCEAN, EMBER, SLATE }
