/*
 * Holds optional theme color strings parsed by Moshi; any key absent from the JSON leaves its
 * field null.
 */
package com.solrilia.app.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's code generator builds this adapter at compile time.
 */
@JsonClass(generateAdapter = true)
data class AppColors(
    val primary: String? = null,
    val secondary: String? = null,
    val background: String? = null,
    val surface: String? = null,
    @Json(name = "surfaceElevated") val surfaceElevated: String? = null,
    val text: String? = null,
    @Json(name = "textMuted") val textMuted: String? = null,
    val accent: String? = null,
    val danger: String? = null,
    val success: String? = null,
)
