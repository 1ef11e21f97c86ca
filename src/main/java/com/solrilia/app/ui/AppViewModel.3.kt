package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.BackdropItem
import com.solrilia.app.data.CustomBackgroundState
import com.solrilia.app.data.PanelApi
import com.solrilia.app.data.PanelClientDefaults
import com.solrilia.app.data.PanelPlayerDefaults
import com.solrilia.app.data.ServiceEndpoint
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.TmdbBackdropState
import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.ui.theme.SfTheme
import com.solrilia.app.ui.theme.fromBootstrap
import com.solrilia.app.ui.theme.withPreset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var store: SettingsStore
    private lateinit var sessionStore: SessionStore
    private lateinit var _state: MutableStateFlow<UiState>
    private lateinit var panelUrl: String

    // Fetches the panel's bootstrap data, picks the service endpoint, builds theme, player, client,
    // TMDb and background settings, then writes the result into the UI state or reports that the
    // service cannot be reached.
    fun bootstrap() {
        viewModelScope.launch {
            try {
                val api = PanelApi(panelUrl)
                // Only the network fetch runs on the IO dispatcher. Everything after it runs in
                // viewModelScope, so state updates stay on its dispatcher.
                val bootstrap = withContext(Dispatchers.IO) { api.bootstrap() }
                val services = api.toServiceEndpoints(bootstrap)
                val savedServiceId = sessionStore.serviceId()
                // Selection order: a saved non-blank id, then a blank-id entry if nothing is
                // saved, then the first entry, then an empty ServiceEndpoint. This means the list
                // may be empty.
                val service = services.firstOrNull { it.id.isNotBlank() && it.id == savedServiceId }
                    ?: services.firstOrNull { it.id.isBlank() && savedServiceId.isBlank() }
                    ?: services.firstOrNull()
                    ?: ServiceEndpoint()
                // The order of overrides matters. The user's preset is the base, the panel's
                // bootstrap values override it, and the chosen service then sets the name, type
                // and lock flag.
                val theme = fromBootstrap(
                    SfTheme().withPreset(_state.value.settings.themePreset),
                    bootstrap,
                ).copy(
                    appName = service.displayName,
                    serviceType = service.type.name.lowercase(),
                    lockServer = service.lockServer,
                )
                // A service with neither a primary URL nor an M3U URL is flagged but still stored
                // in state.
                val configureError = if (service.primaryUrl.isBlank() && service.m3uUrl.isBlank()) {
                    "Service not configured"
                } else ""
                val app = extractUpdateInfo(bootstrap)
                val features = bootstrap.features?.toFeatures() ?: PanelFeatures()
                val panelPlayer = bootstrap.player
                // Each field falls back separately, so a missing player block or a single missing
                // field gets the built-in default.
                val playerDefaults = PanelPlayerDefaults(
                    allowExternalPlayer = panelPlayer?.allowExternalPlayer ?: true,
                    pip = panelPlayer?.pip ?: true,
                    bufferSeconds = panelPlayer?.bufferSeconds ?: 3,
                    epgOffsetMinutes = panelPlayer?.epgOffsetMinutes ?: 0,
                    defaultUserAgent = panelPlayer?.defaultUserAgent ?: "",
                    connectionTimeoutSec = panelPlayer?.connectionTimeoutSec ?: 12,
                    preferHardwareDecoder = panelPlayer?.preferHardwareDecoder ?: true,
                )
                val panelClient = bootstrap.client
                val clientDefaults = PanelClientDefaults(
                    showEpgInList = panelClient?.showEpgInList ?: true,
                    showChannelLogos = panelClient?.showChannelLogos ?: true,
                    historyDays = panelClient?.historyDays ?: 7,
                    sleepTimerPresetsMin = panelClient?.sleepTimerPresetsMin ?: listOf(15, 30, 45, 60, 90, 120),
                    catchupDaysDefault = panelClient?.catchupDaysDefault ?: 7,
                )
                var settings = _state.value.settings
                // A stored offset of 0 counts as unset. The panel's non-zero offset replaces it
                // and is persisted, while any other user value is left alone.
                val playerDefaultsPrev = settings.epgOffsetMinutes == 0 && playerDefaults.epgOffsetMinutes != 0
                if (playerDefaultsPrev) {
                    settings = settings.copy(epgOffsetMinutes = playerDefaults.epgOffsetMinutes)
                    store.save(settings)
                }
                if (playerDefaults.allowExternalPlayer && features.externalPlayer) {
                    settings.openExternalPlayer
                }
                val tmdbSettings = bootstrap.tmdb
                // TMDb is enabled only by an explicit true, and each showOn flag is on unless it
                // is explicitly false.
                val tmdbState = TmdbBackdropState(
                    enabled = tmdbSettings?.enabled == true,
                    intervalSec = tmdbSettings?.intervalSec ?: 12,
                    darken = (tmdbSettings?.darken ?: 0.45).toFloat(),
                    showOnWelcome = tmdbSettings?.showOnWelcome != false,
                    showOnLogin = tmdbSettings?.showOnLogin != false,
                    showOnHome = tmdbSettings?.showOnHome != false,
                    showOnBrowse = tmdbSettings?.showOnBrowse != false,
                    backdrops = (tmdbSettings?.backdrops ?: emptyList()).mapNotNull { item ->
                        val url = item.url?.trim().orEmpty()
                        // URLs are trimmed, and entries whose URL is null or blank are dropped
                        // rather than kept empty.
                        if (url.isBlank()) null else BackdropItem(url = url, title = item.title.orEmpty())
                    },
                )
                val customBgSettings = bootstrap.backgrounds
                // Unlike the other screens, showOnBrowse for custom backgrounds needs an explicit
                // true. Rotate defaults to on.
                val customBgState = CustomBackgroundState(
                    enabled = customBgSettings?.enabled == true,
                    rotate = customBgSettings?.rotate != false,
                    intervalSec = customBgSettings?.intervalSec ?: 12,
                    darken = (customBgSettings?.darken ?: 0.55).toFloat(),
                    showOnWelcome = customBgSettings?.showOnWelcome != false,
                    showOnLogin = customBgSettings?.showOnLogin != false,
                    showOnHome = customBgSettings?.showOnHome != false,
                    showOnBrowse = customBgSettings?.showOnBrowse == true,
                    backdrops = (customBgSettings?.images ?: emptyList()).mapNotNull { item ->
                        val url = item.url?.trim().orEmpty()
                        if (url.isBlank()) null else BackdropItem(url = url, title = item.title.orEmpty())
                    },
                )
                val torboxConfig = bootstrap.torbox
                val torboxEnabled = torboxConfig?.enabled == true
                // Search defaults to on whenever TorBox is enabled and the panel omits the search
                // flag.
                val torboxSearchEnabled = torboxEnabled && torboxConfig?.search != false
                val premiumizeConfig = bootstrap.premiumize
                val premiumizeEnabled = premiumizeConfig?.enabled == true
                // One update publishes everything together. Stored credentials win over the
                // previous state unless they are blank.
                _state.update { prev ->
                    prev.copy(
                        theme = theme,
                    service = service,
                    services = services,
                    panelColors = bootstrap.colors,
                    configureError = configureError,
                    error = null,
                    username = sessionStore.username().ifBlank { prev.username },
                    password = sessionStore.password().ifBlank { prev.password },
                    settings = settings,
                    features = features,
                    playerDefaults = playerDefaults,
                    clientDefaults = clientDefaults,
                    navSections = defaultNavSections(features, settings.homeStyle, torboxEnabled, premiumizeEnabled),
                    watchHistory = store.loadHistory(),
                        availableUpdate = app.latest,
                        updateAvailable = app.available,
                        updateUrl = app.url,
                        status = "",
                        tmdbBackdrops = tmdbState,
                        customBackgrounds = customBgState,
                        torbox = torboxEnabled,
                    torboxSearch = torboxSearchEnabled,
                    premiumize = premiumizeEnabled,
                    )
                }
                // This reads settings after the update, so the EPG change saved above is included.
                if (_state.value.settings.autoCheckUpdates && app.available) {
                    _state.update { it.copy(status = "Update available · ${app.latest}") }
                }

                // A session is restored only when one exists and the service has a URL to connect
                // to. Otherwise the user lands on Welcome.
                if (sessionStore.hasSession() && (service.primaryUrl.isNotBlank() || service.m3uUrl.isNotBlank())) {
                    restoreSession()
                } else {
                    _state.update { it.copy(route = AppRoute.Welcome) }
                }
            } catch (e: Exception) {
                // Any exception in the block sends the user to Welcome and sets both error fields
                // to the same message.
                _state.update { it.copy(route = AppRoute.Welcome, configureError = "Unable to reach service", error = "Unable to reach service") }
            }
        }
    }
}
