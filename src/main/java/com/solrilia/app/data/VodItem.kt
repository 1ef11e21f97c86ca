/*
 * Describes one playable title by a required id and title; every other field is a string that
 * defaults to empty, except containerExtension, which defaults to mp4.
 */
package com.solrilia.app.data

data class VodItem(
    val id: String,
    val title: String,
    val poster: String = "",
    val plot: String = "",
    val year: String = "",
    val rating: String = "",
    val genre: String = "",
    val duration: String = "",
    val categoryId: String = "",
    val containerExtension: String = "mp4",
    val streamUrl: String = "",
    val tmdbId: String = "",
    val imdbId: String = ""
)
