package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * One slideshow image from the TMDB backdrop config.
 */
@JsonClass(generateAdapter = true)
data class TmdbBackdropDto(
    val url: String? = null,
    val title: String? = null,
)
