/*
 * Immutable episode record with id, title, season and episode number; the container extension
 * defaults to mp4 and the stream URL to empty.
 */
package com.solrilia.app.data

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val containerExtension: String = "mp4",
    val streamUrl: String = ""
)
