package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.Channel
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.ui.screens.AppSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the screen state as one StateFlow, seeded from the stored settings and engine.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SettingsStore(app)
    private val media = MediaRepository()

    private val _state = MutableStateFlow(
        UiState(settings = store.load(), engine = store.getEngine())
    )

    private var epgJob: Job? = null
    private var loadJob: Job? = null
    private var allChannelsCache: List<Channel> = emptyList()


    fun selectCategory(categoryId: String) {
        // Locked groups stay closed until the parental PIN has been entered.
        if (isCategoryLocked(categoryId) && !_state.value.unlockAdult) {
            _state.update { it.copy(error = "Parental PIN required for this group (enable/unlock in Settings)") }
            return
        }
        // The old category's EPG fetch is stopped so it cannot fill in guide data for channels
        // that are about to be replaced.
        epgJob?.cancel()
        store.save(_state.value.settings.copy(lastCategoryId = categoryId))
        // Selection and guide data are reset so details from the previous category are not shown
        // while the new list loads.
        _state.update { it.copy(selectedCategoryId = categoryId, selectedChannel = null, selectedProgram = null, epgNow = emptyMap(), loading = true, error = null, settings = it.settings.copy(lastCategoryId = categoryId)) }
        // Cancelling the previous load stops an earlier category's result from arriving after this
        // one and overwriting it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                when (_state.value.section) {
                    AppSection.TV, AppSection.MyList -> {
                        val chans = media.loadLiveChannels(categoryId)
                        // Keeps the unfiltered list, while the guide is loaded only for channels
                        // that pass the filters.
                        allChannelsCache = chans
                        applyChannelFilters(chans)
                        _state.update { it.copy(loading = false) }
                        scheduleEpgLoad(filteredChannels(chans))
                    }
                    AppSection.Movies -> {
                        val movies = media.loadVod(categoryId)
                        val sorted = applyVodFilters(movies)
                        // An empty result leaves no movie selected.
                        _state.update { it.copy(vod = sorted, selectedVod = sorted.firstOrNull(), loading = false) }
                    }
                    AppSection.Shows -> {
                        val series = media.loadSeries(categoryId)
                        _state.update { it.copy(series = series, selectedSeries = series.firstOrNull(), episodes = emptyList(), loading = false) }
                    }
                    else -> _state.update { it.copy(loading = false) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = publicError(e, "Failed to load catalogue")) }
            }
        }
    }

    fun unlockParental(pin: String): Boolean {
        val ok = pin == _state.value.settings.parentalPin
        // The unlock is kept only in the in-memory state, not saved with the settings.
        if (ok) _state.update { it.copy(unlockAdult = true) }
        return ok
    }

    fun selectVod(item: VodItem) {
        _state.update { it.copy(selectedVod = item) }
    }

    fun selectSeries(item: SeriesItem) {
        _state.update {
            it.copy(
                selectedSeries = item, episodes = emptyList(), loading = true
            )
        }
        viewModelScope.launch {
            try {
                val eps = media.loadEpisodes(item.id)
                _state.update {
                    it.copy(episodes = eps, loading = false)
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false, error = publicError(e, "Failed to load episodes")
                    )
                }
            }
        }
    }

    fun toggleFavorite(channel: Channel) {
        val s = _state.value.settings
        val ids = s.favoriteChannelIds
        // Toggles membership: removes the id if present, otherwise adds it.
        val next = if (channel.id in ids) ids - channel.id else ids + channel.id
        updateSettings(s.copy(favoriteChannelIds = next))
    }


    fun playChannel(channel: Channel) {
        onChannelClick(channel)
    }


}
