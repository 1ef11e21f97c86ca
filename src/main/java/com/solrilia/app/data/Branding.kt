/*
 * Branding block parsed by Moshi; keys missing from the JSON fall back to these defaults, with
 * blank text fields.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Branding(
    val appName: String? = "SolriLia",
    val tagline: String? = "",
    val logoUrl: String? = "",
    val splashUrl: String? = "",
    val packageName: String? = "",
)
