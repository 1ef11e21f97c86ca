package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * The raw TMDB backdrop configuration object; every field is nullable.
 */
@JsonClass(generateAdapter = true)
data class TmdbConfigDto(
    val enabled: Boolean? = null,
    val intervalSec: Int? = null,
    val darken: Double? = null,
    val source: String? = null,
    val showOnWelcome: Boolean? = null,
    val showOnLogin: Boolean? = null,
    val showOnHome: Boolean? = null,
    val showOnBrowse: Boolean? = null,
    val backdrops: List<TmdbBackdropDto>? = null,
)
