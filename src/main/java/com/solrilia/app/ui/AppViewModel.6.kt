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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application, private val store: SettingsStore) : AndroidViewModel(application) {

    private var torboxPollJob: Job? = null
    private val media = MediaRepository()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * These caches hold the last loaded list per section, so filters can be reapplied without
     * reloading.
     */
    private var allChannelsCache: List<Channel> = emptyList()
    private var vodCache: List<VodItem> = emptyList()
    private var seriesCache: List<SeriesItem> = emptyList()

    private var epgJob: Job? = null
    private var loadJob: Job? = null
    private var searchJob: Job? = null
    fun selectSection(section: AppSection) {
        epgJob?.cancel()
        searchJob?.cancel()
        // The Torbox poll keeps running only when Torbox is the section selected.
        if (section != AppSection.Torbox) torboxPollJob?.cancel()
        // The section is persisted before the state update, so it is remembered even if the load
        // below fails.
        store.save(
            _state.value.settings.copy(rememberedSection = section.name)
        )
        // Lists and selections are cleared at once so the previous section's content never shows
        // while the new one loads; for TV the category is restored only when rememberLastChannel
        // is set, with a blank id falling back to "all".
        _state.update { s ->
            s.copy(
                settings = s.settings.copy(rememberedSection = section.name),
                section = section,
                selectedCategoryId = if (section == AppSection.TV && s.settings.rememberLastChannel) s.settings.lastCategoryId.ifBlank { "all" } else "all",
                channels = emptyList(),
                vodVisible = emptyList(),
                seriesVisible = emptyList(),
                errorMessage = null,
                selectedVod = null,
                selectedSeries = null,
                seriesEpisodes = emptyList(),
                searchResultText = if (section == AppSection.Search) s.searchQuery else "",
                selectedCatchupChannel = null,
                catchupPrograms = emptyList(),
                selectedEpg = null,
                currentEpgTitle = null,
                criticRatings = emptyMap(),
                tmdbRatings = emptyMap(),
            )
        }
        // Cancelling the previous load keeps a slower request for an earlier section from writing
        // its results over the section just chosen.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            runCatching {
                when (section) {
                    AppSection.TV, AppSection.MyList -> {
                        val cats = media.loadLiveCategories()
                        // Start with the first real category, skipping the "all" entry
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val channels = media.loadLiveChannels(firstCatId)
                        allChannelsCache = channels
                        applyChannelFilters(channels)
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, isLoading = false)
                        }
                        // EPG is requested only for channels that pass the active filters.
                        scheduleEpgLoad(filteredChannels(channels))
                        restoreLastChannel(channels)
                    }
                    AppSection.Movies -> {
                        val cats = media.loadVodCategories()
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val items = media.loadVod(firstCatId)
                        vodCache = items
                        val sorted = applyVodFilters(items)
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, vodVisible = sorted, selectedVod = sorted.firstOrNull(), isLoading = false)
                        }
                    }
                    AppSection.Shows -> {
                        val cats = media.loadSeriesCategories()
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val items = media.loadSeries(firstCatId)
                        seriesCache = items
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, seriesVisible = items, selectedSeries = items.firstOrNull(), seriesEpisodes = emptyList(), isLoading = false)
                        }
                    }
                    AppSection.History -> {
                        _state.update { it.copy(categories = emptyList(), historyEntries = store.loadHistory(), isLoading = false) }
                    }
                    AppSection.Catchup -> {
                        // The cached channel list is reused when present; otherwise every channel
                        // is loaded under "all" and cached.
                        val all = if (allChannelsCache.isNotEmpty()) allChannelsCache else media.loadLiveChannels("all").also { allChannelsCache = it }
                        // Only channels with a TV archive offer catch-up
                        val archive = all.filter { it.tvArchive }
                        _state.update { it.copy(categories = emptyList(), archiveChannels = archive, selectedCatchupChannel = archive.firstOrNull(), catchupPrograms = emptyList(), isLoading = false) }
                        // With no archive channels, nothing is selected and no programmes are
                        // loaded.
                        archive.firstOrNull()?.let { selectCatchupChannel(it) }
                    }
                    AppSection.Search -> {
                        _state.update { it.copy(categories = emptyList(), isLoading = false) }
                        // The query is read after the state update, so a query entered earlier
                        // runs again on entering Search.
                        if (_state.value.searchQuery.isNotBlank()) runSearch(_state.value.searchQuery)
                    }
                    else -> _state.update { it.copy(categories = emptyList(), isLoading = false) }
                }
            }.onFailure { error ->
                _state.update {
                    // A non-Exception throwable is wrapped in an Exception, using its message or
                    // else its class name, so publicError always gets an Exception.
                    it.copy(
                        isLoading = false,
                        errorMessage = (error as? Exception ?: Exception(error.message ?: error.javaClass.simpleName))
                            .publicError("Failed to load catalogue")
                    )
                }
            }
        }
    }
}
