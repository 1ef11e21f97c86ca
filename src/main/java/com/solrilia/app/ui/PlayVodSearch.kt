/*
 * Runs a movie search for a VOD item.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxSearchResponse
import com.solrilia.app.data.VodItem

/**
 * year.take(4) keeps at most the four leading characters, so "2019-05-01" is searched as "2019".
 */
internal suspend fun playVodSearch(api: TorboxApi, item: VodItem): TorboxSearchResponse =
    api.search(item.title, year = item.year.take(4), type = "movie", tmdbId = item.tmdbId, imdbId = item.imdbId)
