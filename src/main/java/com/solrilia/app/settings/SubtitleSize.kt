package com.solrilia.app.settings

// Subtitle text scale.
enum class SubtitleSize { SMALL, NORMAL, LARGE }
