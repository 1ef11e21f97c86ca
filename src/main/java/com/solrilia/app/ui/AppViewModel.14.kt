package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.settings.PlayerOptions
import com.solrilia.app.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SettingsStore(application)
    private val media = MediaRepository()
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var epgJob: Job? = null
    private var sleepJob: Job? = null
    private var allChannelsCache: List<Channel> = emptyList()

    fun playHistory(entry: HistoryEntry) {
        // Falls back to a channel built from the history entry when the cache has no match.
        val channel = allChannelsCache.firstOrNull { it.id == entry.id }
            ?: Channel(entry.id, entry.name, entry.logo, entry.categoryId)
        openFullscreenLive(channel)
    }

    fun clearHistory() {
        store.clearHistory()
        _state.update {
            it.copy(
                status = "History cleared",
                recentHistory = emptyList(),
            )
        }
    }

    fun selectCatchupChannel(channel: Channel) {
        _state.update {
            // Old programmes are cleared so the previous channel's list is not shown while
            // loading.
            it.copy(
                loadingCatchup = true,
                catchupSelected = channel,
                catchupProgrammes = emptyList(),
            )
        }
        viewModelScope.launch {
            try {
                val programmes = media.loadArchiveProgrammes(channel)
                _state.update { state ->
                    state.copy(
                        loadingCatchup = false,
                        catchupProgrammes = programmes,
                    )
                }
            } catch (e: Exception) {
                _state.update { state ->
                    state.copy(
                        loadingCatchup = false,
                        error = publicError(e, "Unable to load catch-up"),
                    )
                }
            }
        }
    }

    fun playCatchup(programme: EpgProgramme) {
        val channel = _state.value.catchupSelected ?: return
        try {
            val request = media.playCatchup(channel, programme)
            val fallback = media.playCatchupFallback(channel, programme)
            val options = PlayerOptions.from(_state.value.settings)
            _state.update {
                it.copy(
                    route = AppRoute.Player,
                    player = PlayerState(request, fallback, options),
                    playerError = null,
                )
            }
            armSleepTimer()
        } catch (e: Exception) {
            _state.update { it.copy(error = publicError(e, "Unable to play catch-up")) }
        }
    }

    fun setSleepTimerMinutes(minutes: Int) {
        // The value is clamped to 0..240 minutes, and 0 turns the timer off.
        val safe = minutes.coerceIn(0, 240)
        updateSettings(_state.value.settings.copy(sleepTimerMinutes = safe))
        // With no player open, any pending timer is stopped and its end time is reset.
        if (_state.value.player != null) armSleepTimer() else {
            sleepJob?.cancel()
            _state.update { it.copy(sleepTimerEndsAt = 0L) }
        }
    }

    private fun armSleepTimer() {
        sleepJob?.cancel()
        val minutes = _state.value.settings.sleepTimerMinutes
        // With the feature off or no minutes set, the end time is cleared and no job runs.
        if (!_state.value.features.sleepTimer || minutes <= 0) {
            _state.update { it.copy(sleepTimerEndsAt = 0L) }
            return
        }
        // For example, 30 minutes gives an end time 1,800,000 ms from now.
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        _state.update { it.copy(sleepTimerEndsAt = endsAt) }
        sleepJob = viewModelScope.launch {
            // After the delay, the player is closed only if one is still open. Re-arming cancels
            // this job first, so only the latest timer can fire.
            delay(minutes * 60_000L)
            if (_state.value.player != null) {
                _state.update { it.copy(player = null, sleepTimerEndsAt = 0L, route = AppRoute.Home) }
            }
        }
    }

    private fun restoreLastChannel(channels: List<Channel>) {
        val saved = _state.value.settings
        if (!saved.rememberLastChannel || saved.lastChannelId.isBlank()) return
        channels.firstOrNull { it.id == saved.lastChannelId }?.let { last ->
            _state.update { it.copy(selectedLiveChannel = last) }
        }
    }

    private fun scheduleEpgLoad(channels: List<Channel>) {
        epgJob?.cancel()
        // Only the first 40 channels get guide data. The previous job is cancelled even when the
        // list is empty.
        val shortEpgChannels = channels.take(40)
        if (shortEpgChannels.isEmpty()) return
        // The layout is read once, before launch. The offset is read again for each batch.
        val loadFullSchedule =
            _state.value.settings.liveLayout == LiveLayout.EPG_GRID
        epgJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                media.loadShortEpgBatch(shortEpgChannels, 40) { map ->
                    _state.update { it.copy(nowNextByChannelId = it.nowNextByChannelId + map) }
                }
                if (loadFullSchedule) {
                    media.loadScheduleBatch(shortEpgChannels, 30) { map ->
                        val adjusted = applyScheduleOffset(map, _state.value.settings.epgOffsetMinutes)
                        _state.update {
                            it.copy(
                                scheduleByChannelId = it.scheduleByChannelId + adjusted,
                            )
                        }
                    }
                }
            } catch (_: Exception) {
                // EPG failures are ignored
            }
        }
    }

    private fun applyScheduleOffset(map: Map<String, List<EpgProgramme>>, offsetMin: Int): Map<String, List<EpgProgramme>> {
        // A zero offset returns the same map without copying.
        if (offsetMin == 0) return map
        val shiftMs = offsetMin * 60_000L
        return map.mapValues { (_, list) ->
            list.map { p ->
                p.copy(
                    startMs = if (p.startMs > 0) p.startMs + shiftMs else p.startMs,
                    endMs = if (p.endMs > 0) p.endMs + shiftMs else p.endMs,
                )
            }
        }
    }

}
