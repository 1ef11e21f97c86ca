package com.solrilia.app.data

/** An episode of a season (episode number + title). */
data class TorboxEpisode(
    val episode: Int,
    val title: String = "",
)
