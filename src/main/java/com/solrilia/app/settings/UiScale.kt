package com.solrilia.app.settings

// Overall UI size scale.
enum class UiScale { NORMAL, LARGE }
