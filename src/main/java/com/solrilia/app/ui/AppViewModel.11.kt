package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.solrilia.app.data.BootstrapResponse
import com.solrilia.app.data.Channel
import com.solrilia.app.data.Episode
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.settings.PlayerOptions
import com.solrilia.app.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var torboxFallbackAttempted = false
    private val media = MediaRepository()
    private val store = SettingsStore(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private var allChannelsCache: List<Channel> = emptyList()

    fun playEpisode(episode: Episode) {
        // Each new episode gets one Torbox fallback attempt, so the flag from any earlier playback
        // is cleared here.
        torboxFallbackAttempted = false
        val showTitle = _state.value.selectedSeries?.title ?: ""
        try {
            val req = media.playEpisode(episode, showTitle)
            // The "ep:" fallback id must match the form that maybeTorboxPlaybackFallback uses to
            // find the episode again.
            val resumeId = req.contentId.ifBlank { "ep:${episode.id}" }
            val start = if (_state.value.settings.resumePlayback) store.getPosition(resumeId) else 0L
            val options = PlayerOptions.from(_state.value.settings, start, resumeId)
            _state.update { it.copy(player = PlayerState(req, null, options), route = AppRoute.Player, playerError = null) }
        } catch (e: Exception) {
            _state.update { it.copy(error = publicError(e, "Unable to play")) }
        }
    }

    fun onPlaybackProgress(contentId: String, positionMs: Long, durationMs: Long) {
        if (contentId.isBlank() || !_state.value.settings.resumePlayback) return
        // The position is saved first so that the reset to 0 below overwrites it once the item
        // counts as watched.
        store.setPosition(contentId, positionMs)
        // Close to the end counts as watched and resets the resume point.
        if (durationMs > 0 && positionMs > durationMs * 0.92) {
            // For example, with a duration of 3,600,000 ms, any position past 3,312,000 ms marks
            // the item watched.
            store.setWatched(contentId, true)
            store.setPosition(contentId, 0L)
        }
    }

    fun onPlayerError(msg: String) {
        val safe = sanitizeText(msg).ifBlank { "Playback error" }
        _state.update { it.copy(playerError = safe) }
        maybeTorboxPlaybackFallback()
    }

    private fun maybeTorboxPlaybackFallback() {
        val s = _state.value
        // Allows at most one fallback per playback, and none while a Torbox search is already
        // running.
        if (!s.torboxSearchEnabled || torboxFallbackAttempted || s.torboxBusy) return
        val contentId = s.player?.request?.contentId.orEmpty()
        // Content that is already playing from Torbox has nowhere further to fall back to.
        if (contentId.startsWith("torbox:")) return
        val vod = s.selectedVod
        val series = s.selectedSeries
        val episode = s.episodes.firstOrNull { "ep:${it.id}" == contentId }
        when {
            contentId.startsWith("vod:") && vod != null -> {
                // The flag is set before the fallback starts, so an error raised by the fallback
                // stream does not trigger another attempt.
                torboxFallbackAttempted = true
                playVodViaTorbox(vod)
            }
            contentId.startsWith("ep:") && series != null && episode != null -> {
                torboxFallbackAttempted = true
                playSeriesEpisodeOnTorbox(
                    series.title,
                    TorboxHit(name = series.title, season = episode.season, episode = episode.episodeNum)
                )
            }
        }
    }

    fun refreshEpg() {
        media.clearEpgCache()
        // Uses the currently listed channels, or the full cached list when that is empty.
        val chans = _state.value.channels.ifEmpty { allChannelsCache }
        if (chans.isEmpty()) {
            _state.update { it.copy(toast = "No channels to refresh") }
            return
        }
        // The old guide is dropped before reloading, so stale entries are not shown while the load
        // runs.
        _state.update { it.copy(epg = emptyMap(), toast = "Refreshing guide…") }
        scheduleEpgLoad(chans)
    }

    fun clearEpgCache() {
        media.clearEpgCache()
        _state.update { it.copy(epg = emptyMap(), toast = "Guide cache cleared") }
    }

    fun clearImageCache() {
        viewModelScope.launch(Dispatchers.IO) {
            Coil.imageLoader(getApplication<Application>()).memoryCache?.clear()
            Coil.imageLoader(getApplication<Application>()).diskCache?.clear()
        }
        // The toast is shown at once, before the background clear has finished.
        _state.update { it.copy(toast = "Image cache cleared") }
    }

    fun clearPlaybackPositions() {
        store.clearPositions()
        _state.update { it.copy(toast = "Resume positions cleared") }
    }

    fun prepareAppUpdate(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(appUpdateHint = "Checking for updates…", updateCheckBusy = true) }
            try {
                val bootstrap: BootstrapResponse = withContext(Dispatchers.IO) {
                    fetchBootstrap()
                }
                val info = extractUpdateInfo(bootstrap)
                val hint = when {
                    info.url.isBlank() -> "No update is published yet"
                    info.available -> "Update available · ${info.latest.ifBlank { "new" }}\nOpens Downloader — after download, tap Install.\n${info.url}"
                    else -> "You are on the latest version (1.0.26)\n${info.url}"
                }
                _state.update {
                    it.copy(
                        appUpdateLatest = info.latest,
                        appUpdateAvailable = info.available,
                        appUpdateUrl = info.url,
                        appUpdateHint = hint,
                        updateCheckBusy = false,
                    )
                }
                // onResult receives null when no update URL is published.
                onResult(info.url.takeIf { it.isNotBlank() })
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        appUpdateHint = "Could not check for updates",
                        updateCheckBusy = false,
                    )
                }
                // The busy flag is also cleared on failure, so the UI does not stay in the
                // checking state.
                onResult(null)
            }
        }
    }

    fun setUpdateHint(message: String) {
        _state.update { it.copy(appUpdateHint = message) }
    }

}
