/*
 * Describes one series entry; only id and title are required, and every other field defaults to an
 * empty string.
 */
package com.solrilia.app.data

data class SeriesItem(
    val id: String,
    val title: String,
    val poster: String = "",
    val plot: String = "",
    val year: String = "",
    val rating: String = "",
    val genre: String = "",
    val categoryId: String = "",
    val tmdbId: String = "",
    val imdbId: String = "",
)
