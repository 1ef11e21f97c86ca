/*
 * Moshi-parsed background settings: an on/off switch, rotation with an interval in seconds, a
 * darken amount, per-screen visibility flags and images.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * Every field is nullable and defaults to null, so missing keys parse without failing.
 */
@JsonClass(generateAdapter = true)
data class BackgroundsConfigDto(
    val enabled: Boolean? = null,
    val rotate: Boolean? = null,
    val intervalSec: Int? = null,
    val darken: Double? = null,
    val showOnWelcome: Boolean? = null,
    val showOnLogin: Boolean? = null,
    val showOnHome: Boolean? = null,
    val showOnBrowse: Boolean? = null,
    val images: List<TmdbBackdropDto>? = null,
)
