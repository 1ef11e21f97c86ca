package com.solrilia.app.data

/** TorBox search envelope: matched title, media type, seasons and a flat result list. */
data class TorboxSearchResponse(
    val matchedTitle: String = "",
    val mediaType: String = "",
    val seasons: List<TorboxSeason> = emptyList(),
    val results: List<TorboxHit> = emptyList(),
)
