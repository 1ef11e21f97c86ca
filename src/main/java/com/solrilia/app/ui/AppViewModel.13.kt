package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrilia.app.data.Channel
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.VodItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val media = MediaRepository()

    private var allChannelsCache: List<Channel>
    private var vodCache: List<VodItem>
    private var seriesCache: List<SeriesItem>
    private val panelUrl: String

    private val _state: MutableStateFlow<UiState>

    private suspend fun runSearch(q: String) {
        val query = q.trim()
        // Queries under two characters clear every result list and skip both searches.
        if (query.length < 2) {
            _state.update {
                it.copy(
                    torboxSearchResults = emptyList(),
                    torboxSearchSeasons = emptyList(),
                    torboxSearchError = null,
                    torboxSearchLoading = false,
                    torboxMatchedTitle = "",
                    torboxSelectedResult = null,
                    librarySearchChannels = emptyList(),
                    librarySearchVod = emptyList(),
                    librarySearchSeries = emptyList()
                )
            }
            return
        }

        _state.update {
            it.copy(
                searchLibraryLoading = true,
                searchLibraryError = null,
                torboxSearchError = null
            )
        }

        // Local search: filter cached channels/vod/series by name, loading on demand if needed.
        try {
            val needle = query.lowercase()
            // Each failed load is swallowed so the search still runs on whatever caches did load.
            // A cache that stays empty is fetched again on the next search.
            if (allChannelsCache.isEmpty()) try { allChannelsCache = media.loadLiveChannels("all") } catch (_: Throwable) {}
            if (vodCache.isEmpty()) try { vodCache = media.loadVod("all") } catch (_: Throwable) {}
            if (seriesCache.isEmpty()) try { seriesCache = media.loadSeries("all") } catch (_: Throwable) {}
            // Results are capped at 80 channels, 40 films and 40 series to keep the lists short.
            // Matching is a case-insensitive substring test.
            val chans = allChannelsCache.filter { it.name.lowercase().contains(needle) }.take(80)
            val vods = vodCache.filter { it.title.lowercase().contains(needle) }.take(40)
            val series = seriesCache.filter { it.title.lowercase().contains(needle) }.take(40)
            _state.update {
                it.copy(
                    searchLibraryLoading = false,
                    librarySearchChannels = chans,
                    librarySearchVod = vods,
                    librarySearchSeries = series
                )
            }
        } catch (error: Exception) {
            // A local search failure does not stop the TorBox search below.
            _state.update { it.copy(searchLibraryLoading = false, searchLibraryError = publicError(error, "Search failed")) }
        }

        if (!_state.value.torboxSearchEnabled || query.length < 2) {
            _state.update {
                it.copy(
                    torboxSearchLoading = false,
                    torboxSearchResults = emptyList(),
                    torboxSearchSeasons = emptyList(),
                    torboxMatchedTitle = ""
                )
            }
            return
        }

        _state.update {
            it.copy(
                torboxSearchLoading = true,
                torboxSearchError = null
            )
        }
        try {
            // A fresh client is built from panelUrl for every search.
            val api = TorboxApi(panelUrl)
            val response = withContext(Dispatchers.IO) {
                api.searchTorbox(query)
            }
            // Ignore the answer if the user has typed a different query meanwhile.
            val latestQuery = _state.value.searchQuery.trim()
            // Drops a reply for a query the user has since replaced, leaving the state to the
            // newer search, so slower older requests never overwrite fresher results.
            if (latestQuery != query) return
            _state.update {
                it.copy(
                    torboxSearchLoading = false,
                    torboxSearchResults = response.results,
                    torboxSearchSeasons = response.seasons,
                    torboxMatchedTitle = response.matchedTitle,
                    torboxSearchError = if (response.results.isEmpty() && response.seasons.isEmpty()) {
                        "No TorBox matches"
                    } else {
                        null
                    }
                )
            }
        } catch (error: Exception) {
            val latestQuery = _state.value.searchQuery.trim()
            // Same guard for failures: an error from an outdated query is not shown against the
            // current one.
            if (latestQuery != query) return
            _state.update {
                it.copy(
                    torboxSearchLoading = false,
                    torboxSearchResults = emptyList(),
                    torboxSearchSeasons = emptyList(),
                    torboxMatchedTitle = "",
                    torboxSearchError = publicError(error, "TorBox search failed")
                )
            }
        }
    }
}
