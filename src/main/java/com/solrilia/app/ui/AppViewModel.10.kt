package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.PlayRequest
import com.solrilia.app.data.PremiumizeApi
import com.solrilia.app.settings.PlayerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val panelUrl: String

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var premiumizePollJob: Job? = null

    private var torboxWatchJob: Job? = null
    private var torboxWatchTitle: String = ""
    private var torboxPickSeason: Int = 0
    private var torboxPickEpisode: Int = 0
    private var torboxWatchTorrentId: Long = 0L
    private var torboxWatchFile: String? = null

    private fun stopTorboxWatch() {
        // This must be read before the job is cancelled and cleared below.
        val wasWatching = torboxWatchJob != null
        torboxWatchJob?.cancel()
        torboxWatchJob = null
        // Nothing is recorded when no watch job was running and no title was ever set.
        if (!wasWatching && torboxWatchTitle.isBlank()) return
        // The fields are copied before launching because the coroutine runs later, and by then a
        // new watch may already have overwritten them.
        val title = torboxWatchTitle
        val season = torboxPickSeason
        val episode = torboxPickEpisode
        val torrentId = torboxWatchTorrentId
        val fileName = torboxWatchFile
        viewModelScope.launch {
            // Failures here are ignored.
            runCatching {
                withContext(Dispatchers.IO) {
                    recordTorboxWatch(title, season, episode, torrentId, fileName)
                }
            }
        }
    }

    fun updatePremiumizeMagnet(v: String) =
        _state.update { it.copy(premiumizeMagnet = v, premiumizeError = null) }

    fun resolvePremiumize() {
        val magnet = _state.value.premiumizeMagnet.trim()
        if (magnet.isBlank()) {
            _state.update { it.copy(premiumizeError = "Paste a magnet link or info-hash") }
            return
        }

        // Cancel any previous polling job before starting a new resolution.
        premiumizePollJob?.cancel()
        // Clearing the previous result keeps a stale transfer from staying visible while the new
        // resolve runs.
        _state.update {
            it.copy(
                premiumizeBusy = true,
                premiumizeError = null,
                premiumizeResult = null,
            )
        }

        viewModelScope.launch {
            try {
                val api = PremiumizeApi(panelUrl)
                val result = withContext(Dispatchers.IO) { api.resolve(magnet) }
                _state.update { it.copy(premiumizeBusy = false, premiumizeResult = result) }
                // While the transfer is still downloading, keep polling its status.
                if (result.status == "downloading") {
                    startPremiumizePolling(result.transferId)
                }
            } catch (e: Exception) {
                // Busy is cleared on failure too, so the UI is never left spinning.
                _state.update { it.copy(premiumizeBusy = false, premiumizeError = publicError(e, "Premiumize resolve failed")) }
            }
        }
    }

    private fun startPremiumizePolling(transferId: String) {
        // With a blank id no polling starts, so the result can keep showing "downloading".
        if (transferId.isBlank()) return
        premiumizePollJob = viewModelScope.launch {
            val api = PremiumizeApi(panelUrl)
            while (isActive) {
                // The delay comes before the request, so the first status check happens 4 seconds
                // after resolve, not straight away.
                delay(4_000)
                try {
                    val result = withContext(Dispatchers.IO) { api.status(transferId) }
                    _state.update { it.copy(premiumizeResult = result) }
                    // Any status other than "downloading" ends polling, and the last result stays
                    // in state.
                    if (result.status != "downloading") break
                } catch (e: Exception) {
                    _state.update { it.copy(premiumizeError = publicError(e, "Premiumize status failed")) }
                    // One failed status call stops polling with no retry, and the last good result
                    // remains shown.
                    break
                }
            }
        }
    }

    fun cancelPremiumizePolling() {
        premiumizePollJob?.cancel()
    }

    fun playPremiumizeResult() {
        val result = _state.value.premiumizeResult ?: return
        // Only results marked ready can be played; others are ignored silently.
        if (!result.isReady) return
        val request = PlayRequest(
            title = result.displayName,
            browserUrl = result.streamUrl,
            contentId = "premiumize:${result.transferId}",
        )
        val playerOptions = PlayerOptions.from(
            stored = _state.value.settings,
            contentId = request.contentId,
        )
        _state.update {
            it.copy(
                route = AppRoute.Player,
                playerState = PlayerState(request, null, playerOptions),
                playerError = null,
            )
        }
    }
}
