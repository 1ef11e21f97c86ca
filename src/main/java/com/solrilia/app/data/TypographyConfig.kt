package com.solrilia.app.data

import com.squareup.moshi.JsonClass

// ── TYPOGRAPHY ────────────────────────────────────────────────────────
@JsonClass(generateAdapter = true)
data class TypographyConfig(
    val displayFont: String? = "Inter",
    val bodyFont: String? = "Inter"
)
