/*
 * Searches for one series episode, taking the season and episode from the hit.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.TorboxSearchResponse

/**
 * A blank showTitle falls back to hit.title, and with no selected series both IDs are empty
 * strings.
 */
internal suspend fun playSeriesEpisodeSearch(
    api: TorboxApi,
    showTitle: String,
    hit: TorboxHit,
    model: AppViewModel,
): TorboxSearchResponse = api.search(
    query = showTitle.ifBlank { hit.title },
    type = "series",
    season = hit.season,
    episode = hit.episode,
    tmdbId = model._state.value.selectedSeries?.tmdbId.orEmpty(),
    imdbId = model._state.value.selectedSeries?.imdbId.orEmpty(),
)
