package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.BackdropItem
import com.solrilia.app.data.Channel
import com.solrilia.app.data.CustomBackgroundState
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.TmdbBackdropState
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.ui.theme.applyPanelColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val media = MediaRepository()
    private val store = SettingsStore(application)
    private val sessionStore = SessionStore(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var searchJob: Job? = null
    private var torboxPollJob: Job? = null
    private var allChannelsCache: List<Channel> = emptyList()
    private var vodCache: List<VodItem> = emptyList()
    private var seriesCache: List<SeriesItem> = emptyList()

    fun refreshBackdrops() {
        viewModelScope.launch {
            // Any failure while fetching or mapping the bootstrap leaves the current state
            // untouched.
            try {
                val bootstrap = withContext(Dispatchers.IO) { media.bootstrap() }
                val tmdb = bootstrap.tmdb
                // A missing tmdb section yields a disabled state with a 12 second interval, 0.45
                // darken and every screen flag true.
                val tmdbState = TmdbBackdropState(
                    enabled = tmdb?.enabled == true,
                    intervalSec = tmdb?.intervalSec ?: 12,
                    darken = (tmdb?.darken ?: 0.45).toFloat(),
                    showOnWelcome = tmdb?.showOnWelcome != false,
                    showOnLogin = tmdb?.showOnLogin != false,
                    showOnHome = tmdb?.showOnHome != false,
                    showOnBrowse = tmdb?.showOnBrowse != false,
                    backdrops = (tmdb?.backdrops ?: emptyList()).mapNotNull { b ->
                        val url = b.url?.trim().orEmpty()
                        // URLs are trimmed and entries with a null or blank URL are dropped; a
                        // missing title becomes an empty string.
                        if (url.isBlank()) null else BackdropItem(url, b.title ?: "")
                    },
                )
                val bg = bootstrap.backgrounds
                // Defaults differ from the TMDB block: custom backgrounds stay off the browse
                // screen unless showOnBrowse is explicitly true, while rotate and the other
                // screens default to on.
                val customBg = CustomBackgroundState(
                    enabled = bg?.enabled == true,
                    rotate = bg?.rotate != false,
                    intervalSec = bg?.intervalSec ?: 12,
                    darken = (bg?.darken ?: 0.45).toFloat(),
                    showOnWelcome = bg?.showOnWelcome != false,
                    showOnLogin = bg?.showOnLogin != false,
                    showOnHome = bg?.showOnHome != false,
                    showOnBrowse = bg?.showOnBrowse == true,
                    images = (bg?.images ?: emptyList()).mapNotNull { b ->
                        val url = b.url?.trim().orEmpty()
                        if (url.isBlank()) null else BackdropItem(url, b.title ?: "")
                    },
                )
                _state.update { prev ->
                    // Backdrops are compared by URL only; the states are replaced together when either differs.
                    val sameTmdb = prev.tmdb.enabled == tmdbState.enabled &&
                        prev.tmdb.intervalSec == tmdbState.intervalSec &&
                        prev.tmdb.darken == tmdbState.darken &&
                        prev.tmdb.showOnWelcome == tmdbState.showOnWelcome &&
                        prev.tmdb.showOnLogin == tmdbState.showOnLogin &&
                        prev.tmdb.showOnHome == tmdbState.showOnHome &&
                        prev.tmdb.showOnBrowse == tmdbState.showOnBrowse &&
                        prev.tmdb.backdrops.map { it.url } == tmdbState.backdrops.map { it.url }
                    val sameBg = prev.backgrounds.enabled == customBg.enabled &&
                        prev.backgrounds.rotate == customBg.rotate &&
                        prev.backgrounds.intervalSec == customBg.intervalSec &&
                        prev.backgrounds.images.map { it.url } == customBg.images.map { it.url } &&
                        prev.backgrounds.showOnHome == customBg.showOnHome &&
                        prev.backgrounds.showOnBrowse == customBg.showOnBrowse &&
                        prev.backgrounds.showOnWelcome == customBg.showOnWelcome &&
                        prev.backgrounds.showOnLogin == customBg.showOnLogin
                    // When nothing differs, the previous tmdb and backgrounds objects are kept so
                    // observers see the same instances, but theme and colors are refreshed on
                    // every successful bootstrap.
                    if (sameTmdb && sameBg) {
                        prev.copy(
                            theme = prev.theme.applyPanelColors(bootstrap.colors),
                            colors = bootstrap.colors,
                        )
                    } else {
                        prev.copy(
                            theme = prev.theme.applyPanelColors(bootstrap.colors),
                            colors = bootstrap.colors,
                            tmdb = tmdbState,
                            backgrounds = customBg,
                        )
                    }
                }
            } catch (e: Exception) { }
        }
    }

    fun logout() {
        media.logout(); sessionStore.clear()
        // Caches are emptied so the next login cannot serve the previous session's lists.
        allChannelsCache = emptyList(); vodCache = emptyList(); seriesCache = emptyList()
        // Stops any device-code polling still running from the previous session.
        torboxPollJob?.cancel()
        _state.update { it.copy(
            route = AppRoute.Welcome,
            password = "",
            login = null,
            categories = emptyList(),
            channels = emptyList(),
            vodItems = emptyList(),
            seriesItems = emptyList(),
            selectedChannel = null,
            showPlayer = false,
            torboxUserCode = "",
            torboxPolling = false,
            torboxVerificationUrl = null,
            torboxStatus = null,
        ) }
    }

    private fun rememberChannel(channel: Channel) {
        if (_state.value.settings.rememberLastChannel) {
            val next = _state.value.settings.copy(lastChannelId = channel.id)
            store.save(next); _state.update { it.copy(settings = next) }
        }
        if (_state.value.features.history) {
            store.pushHistory(HistoryEntry(channel.id, channel.name, channel.logo, channel.categoryId))
            // History is reloaded from the store after the push, so state matches whatever list
            // the store keeps.
            _state.update { it.copy(history = store.loadHistory()) }
        }
    }

    fun setSearchQuery(q: String) {
        // The query text updates immediately so the field reflects input before the search runs.
        _state.update { it.copy(searchQuery = q) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce: each call cancels the pending job, so typing "abc" quickly runs only one
            // search for "abc", 280 ms after the last keystroke.
            delay(280)
            runSearch(q)
        }
    }

}
