package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.VodItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// TorBox lookup and resolve flows: coroutines that search TorBox for a series episode
// or a VOD item, and that resolve a magnet link into a playable stream, updating the
// UI state as they go.
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(UiState())

    val panelUrl: String = ""

    // True when a resolved TorboxResult should play immediately.
    private var torboxAutoPlay = false

    // The season/episode/file the user asked for.
    private var torboxPickSeason = 0

    private var torboxPickEpisode = 0

    private var torboxPickFileIdx = -1

    // Human title shown in the lookup status line.
    var torboxWatchTitle = ""

    // TorBox poll loop (singleton-style cancel).
    private var torboxPollJob: Job? = null

    /**
     * Finds the exact episode on TorBox and resolves it for playback. If the lookup throws or
     * finds nothing with a play token, the passed-in hit is used instead.
     */
    private fun playSeriesEpisodeOnTorbox(showTitle: String, hit: TorboxHit) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    playerError = "Finding $torboxWatchTitle…",
                    searchTorboxStatus = "Finding $torboxWatchTitle…",
                    searchTorboxError = null,
                )
            }
            val found = try {
                val api = TorboxApi(panelUrl)
                val res = withContext(Dispatchers.IO) {
                    findExactEpisode(api, showTitle, hit, this@AppViewModel)
                }
                // A cached result with a token wins, then any result with a token. Results without
                // a token are never chosen.
                res.results.firstOrNull { it.cached && it.playToken.isNotBlank() }
                    ?: res.results.firstOrNull { it.playToken.isNotBlank() }
            } catch (e: Exception) {
                // A failed lookup falls back to the hit that was passed in.
                null
            }
            val chosen = found ?: hit
            var token = chosen.playToken
            // A blank token here means neither the lookup nor the fallback hit can be played.
            if (token.isBlank()) {
                _state.update {
                    it.copy(
                        playerError = "No playable TorBox link for that episode",
                        searchTorboxError = "No playable TorBox link for that episode",
                        searchTorboxStatus = null,
                    )
                }
                return@launch
            }
            // A negative fileIdx on the chosen result means no file was picked, so the hit's file
            // index is used. Season and episode always come from the hit.
            resolveTorboxMagnet(
                magnet = token,
                autoPlay = true,
                season = hit.season,
                episode = hit.episode,
                fileIdx = if (chosen.fileIdx >= 0) chosen.fileIdx else hit.fileIdx,
            )
        }
    }

    // Searches TorBox for a VOD item and plays the first cached hit, or else the first hit.
    fun playVodViaTorbox(item: VodItem) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    playerError = "Looking up ${item.title} on TorBox…",
                    searchTorboxLoading = true,
                    searchTorboxStatus = "Looking up ${item.title} on TorBox…",
                    searchTorboxError = null,
                )
            }
            try {
                val api = TorboxApi(panelUrl)
                val res = withContext(Dispatchers.IO) { findVodOnTorbox(api, item) }
                // Results are published before a pick is made, so the list stays visible even when
                // nothing plays.
                _state.update { it.copy(torboxResults = res.results, torboxSeasons = res.seasons, torboxMatchedTitle = res.matchedTitle, searchTorboxLoading = false) }
                // This is null only when the results list is empty.
                val best = res.results.firstOrNull { it.cached } ?: res.results.firstOrNull()
                if (best == null) {
                    _state.update {
                        it.copy(
                            playerError = "Nothing on TorBox for ${item.title}",
                            searchTorboxLoading = false,
                            searchTorboxError = "Nothing on TorBox for ${item.title}",
                            searchTorboxStatus = null,
                        )
                    }
                    return@launch
                }
                playTorboxHit(best)
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        playerError = publicError(e, "TorBox search failed"),
                        searchTorboxLoading = false,
                        searchTorboxError = publicError(e, "TorBox search failed"),
                        searchTorboxStatus = null,
                    )
                }
            }
        }
    }

    // Resolves a magnet through TorBox. A result that is not ready yet starts polling;
    // a ready one plays right away when autoPlay is set. Failures go into the UI state.
    private fun resolveTorboxMagnet(
        magnet: String,
        autoPlay: Boolean,
        season: Int = 0,
        episode: Int = 0,
        fileIdx: Int = -1,
    ) {
        // The earlier poll is cancelled before the pick fields are replaced, so it cannot keep
        // running for a magnet the user has moved away from.
        torboxPollJob?.cancel()
        torboxAutoPlay = autoPlay
        torboxPickSeason = season
        torboxPickEpisode = episode
        torboxPickFileIdx = fileIdx
        // This runs before the coroutine starts, so the previous torboxResolve is cleared at once.
        _state.update {
            it.copy(
                resolveTorboxLoading = true,
                resolveTorboxError = null,
                torboxResolve = null,
                searchTorboxStatus = if (autoPlay) "Resolving TorBox stream…" else it.searchTorboxStatus,
            )
        }
        viewModelScope.launch {
            try {
                val api = TorboxApi(panelUrl)
                val r = withContext(Dispatchers.IO) {
                    resolveMagnetOnTorbox(api, magnet, season, episode, fileIdx, this@AppViewModel)
                }
                _state.update {
                    it.copy(
                        resolveTorboxLoading = false,
                        torboxResolve = r,
                        searchTorboxStatus = if (r.isReady()) it.searchTorboxStatus
                                             else if (autoPlay) "Caching on TorBox…" else it.searchTorboxStatus,
                    )
                }
                // A result that is not ready starts polling even when autoPlay is off. A ready one
                // plays only when autoPlay is set.
                if (r.isReady()) {
                    if (autoPlay) playTorboxResult()
                } else {
                    startTorboxPolling(r.torrentId)
                }
            } catch (e: Exception) {
                // On failure, resolveTorboxError is always set. The player and search errors are
                // set only for autoPlay requests, and the status line is always cleared.
                _state.update {
                    it.copy(
                        resolveTorboxLoading = false,
                        resolveTorboxError = publicError(e, "TorBox resolve failed"),
                        playerError = if (autoPlay) publicError(e, "TorBox resolve failed") else it.playerError,
                        searchTorboxStatus = null,
                        searchTorboxError = if (autoPlay) publicError(e, "TorBox resolve failed") else it.searchTorboxError,
                    )
                }
            }
        }
    }

}
