/*
 * Holds one numbered season with optional name, year, episode count and episodes.
 */
package com.solrilia.app.data

data class TorboxSeason(
    val season: Int,
    val name: String = "",
    val episodeCount: Int = 0,
    val year: String = "",
    val episodes: List<TorboxEpisode> = emptyList()
)
