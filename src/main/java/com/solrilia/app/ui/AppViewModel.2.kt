package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrilia.app.data.Channel
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.settings.label
import com.solrilia.app.ui.screens.AppSection
import com.solrilia.app.ui.theme.SfTheme
import com.solrilia.app.ui.theme.applyPanelColors
import com.solrilia.app.ui.theme.withPreset
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var epgJob: Job? = null
    private var loadJob: Job? = null
    private var premiumizePollJob: Job? = null
    private var qrJob: Job? = null
    private var searchJob: Job? = null
    private var sleepJob: Job? = null
    private var torboxAutoPlay: Boolean = false
    private var torboxFallbackAttempted: Boolean = false
    private var torboxPickEpisode: Int = 0
    private var torboxPickSeason: Int = 0
    private var torboxPollJob: Job? = null
    private var torboxWatchJob: Job? = null
    private var torboxWatchTorrentId: Long = 0L
    private val media = MediaRepository()
    private val panelUrl = "https://panel.example"
    private val store = SettingsStore(application)
    private val sessionStore = SessionStore(application)
    private val _state = MutableStateFlow(
        run {
            val prefs = store.load()
            UiState(
                theme = withPreset(SfTheme(), prefs.themePreset),
                username = sessionStore.username(),
                password = sessionStore.password(),
                settings = prefs,
            )
        },
    )
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var allChannelsCache: List<Channel> = emptyList()
    private var vodCache: List<VodItem> = emptyList()
    private var seriesCache: List<SeriesItem> = emptyList()

    init {
        bootstrap()
    }

    /**
     * 600_000 ms is 10 minutes.
     */
    private val torboxPollTimeoutMs = 600_000L
    private var torboxPickFileIdx: Int = -1
    private var torboxWatchTitle: String = ""
    private var torboxWatchFile: String = ""

    fun updateSettings(next: AppSettings) {
        store.save(next)
        val previous = _state.value
        val themeChanged = previous.settings.themePreset != next.themePreset
        val layoutChanged = previous.settings.liveLayout != next.liveLayout
        val homeStyleChanged = previous.settings.homeStyle != next.homeStyle
        // Nav sections are rebuilt only when the home style changes. Any other settings change
        // keeps the current list.
        val navSections = if (homeStyleChanged) {
            defaultNavSections(previous.features, next.homeStyle, previous.torboxEnabled, previous.premiumizeEnabled)
        } else {
            previous.navSections
        }
        // Switching to TILES always opens Home. Leaving TILES while on Home moves to TV, because
        // Home is only entered through the TILES branch here.
        var nextSection = when {
            homeStyleChanged && next.homeStyle == HomeStyle.TILES -> AppSection.Home
            homeStyleChanged && previous.section == AppSection.Home -> AppSection.TV
            else -> previous.section
        }
        // The chosen section must be one of the nav sections. If it is not, use the first one, or
        // TV when the list is empty.
        if (nextSection !in navSections) {
            nextSection = navSections.firstOrNull() ?: AppSection.TV
        }
        // The panel colors are applied on top of the new preset so they survive a theme switch.
        // Only one status message is shown, and a theme change takes priority over home style,
        // which takes priority over layout.
        _state.update { state ->
            state.copy(
                settings = next,
                navSections = navSections,
                section = nextSection,
                theme = if (themeChanged) applyPanelColors(withPreset(state.theme, next.themePreset), state.panelColors) else state.theme,
                status = when {
                    themeChanged -> "Theme: ${next.themePreset.label()}"
                    homeStyleChanged -> "Home: ${next.homeStyle.label()}"
                    layoutChanged -> "Layout: ${next.liveLayout.label()}"
                    else -> ""
                },
            )
        }
        // Channels are refiltered only once the cache has been filled.
        if (_state.value.section == AppSection.TV && allChannelsCache.isNotEmpty()) {
            applyChannelFilters(allChannelsCache)
        }
        if (_state.value.section == AppSection.Movies) {
            applyVodFilters(_state.value.vodItems)
        }
        // The EPG grid is loaded only on the switch into that layout, and only when TV or MyList
        // already has channels.
        if (layoutChanged && next.liveLayout == LiveLayout.EPG_GRID && _state.value.section in listOf(AppSection.TV, AppSection.MyList) && _state.value.channels.isNotEmpty()) {
            scheduleEpgLoad(_state.value.channels)
        }
        if (homeStyleChanged && nextSection != AppSection.Home) {
            selectSection(nextSection)
        }
    }
}
