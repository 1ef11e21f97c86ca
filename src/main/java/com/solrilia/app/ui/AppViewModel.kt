/*
 * Builds the navigation list from panel features, and keeps every screen's state in one `UiState`
 * flow that the UI observes. At construction the view model fetches the panel bootstrap, picks a
 * service endpoint, then either restores the saved session or shows Welcome. Login, QR pairing,
 * section and category selection, playback, TorBox and Premiumize resolves, search and the sleep
 * timer all run as coroutines that write back through `_state.update`. Each kind of background
 * work keeps its `Job` in a field, and a new start cancels the older one, so a stale result cannot
 * overwrite a newer one. The companion object parses update info and strips URLs and host words
 * from error text before it is shown.
 */
package com.solrilia.app.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.solrilia.app.BuildConfig
import com.solrilia.app.data.BackdropItem
import com.solrilia.app.data.BootstrapResponse
import com.solrilia.app.data.Channel
import com.solrilia.app.data.CustomBackgroundState
import com.solrilia.app.data.EpgNowNext
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.Episode
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.PairingApi
import com.solrilia.app.data.PanelApi
import com.solrilia.app.data.PanelClientDefaults
import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.data.PanelPlayerDefaults
import com.solrilia.app.data.PlayRequest
import com.solrilia.app.data.PremiumizeApi
import com.solrilia.app.data.ProviderType
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.ServiceEndpoint
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.TmdbBackdropState
import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.settings.PlayerOptions
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.settings.ZapMode
import com.solrilia.app.settings.label
import com.solrilia.app.ui.screens.AppSection
import com.solrilia.app.ui.theme.SfTheme
import com.solrilia.app.ui.theme.applyPanelColors
import com.solrilia.app.ui.theme.fromBootstrap
import com.solrilia.app.ui.theme.withPreset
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

/** Builds the navigation sections from the panel's features; Settings is always last. */
fun defaultNavSections(
    f: PanelFeatures,
    homeStyle: HomeStyle = HomeStyle.SIDEBAR,
    torboxEnabled: Boolean = false,
    premiumizeEnabled: Boolean = false
): List<AppSection> = buildList {
    // Home exists only in TILES style and is added first, so it leads the list there. For example,
    // features with only search and live, in SIDEBAR style and without TorBox, give [Search, TV,
    // Settings].
    if (homeStyle == HomeStyle.TILES) add(AppSection.Home)
    if (f.search) add(AppSection.Search)
    if (f.live) add(AppSection.TV)
    if (f.vod) add(AppSection.Movies)
    if (f.series) add(AppSection.Shows)
    if (f.history) add(AppSection.History)
    if (f.catchup) add(AppSection.Catchup)
    if (f.recordings) add(AppSection.Recordings)
    if (f.favorites) add(AppSection.MyList)
    if (torboxEnabled) add(AppSection.Torbox)
    if (premiumizeEnabled) add(AppSection.Premiumize)
    // Settings is appended unconditionally, so the list is never empty; `updateSettings` and
    // `enterMain` rely on this when they fall back to `firstOrNull`.
    add(AppSection.Settings)
}

/**
 * Holds the screen state as one StateFlow, seeded from the stored settings and session.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each `Job` field holds at most one running coroutine of its kind. The functions that start
     * one cancel the previous job first, so only the latest run writes its result into state.
     */
    private var epgJob: Job? = null
    private var loadJob: Job? = null
    private var premiumizePollJob: Job? = null
    private var qrJob: Job? = null
    private var searchJob: Job? = null
    private var sleepJob: Job? = null
    // True when a resolved TorboxResult should play immediately.
    private var torboxAutoPlay: Boolean = false
    /**
     * `playVod` and `playEpisode` reset this flag; starting a TorBox fallback or playing a TorBox
     * result sets it. `maybeTorboxPlaybackFallback` checks it, so one failing stream triggers at
     * most one TorBox lookup.
     */
    private var torboxFallbackAttempted: Boolean = false
    // The season/episode/file the user asked for.
    internal var torboxPickEpisode: Int = 0
    /**
     * Zero means no season was given. `resolveTorboxMagnet` sets it, and the watch reports sent by
     * `startTorboxWatch` and `stopTorboxWatch` read it.
     */
    internal var torboxPickSeason: Int = 0
    /** TorBox progress poll loop (see startTorboxPolling). */
    private var torboxPollJob: Job? = null
    /**
     * Non-null from `startTorboxWatch` until `stopTorboxWatch` clears it; `stopTorboxWatch` uses
     * this to decide whether an end-of-watch report is owed.
     */
    private var torboxWatchJob: Job? = null
    /**
     * Copied from the played TorBox result in `playTorboxResult` and sent with every watch report.
     */
    private var torboxWatchTorrentId: Long = 0L
    /**
     * All catalogue, login, EPG and stream-URL calls go through this one repository instance;
     * `logout` calls its `logout`.
     */
    private val media = MediaRepository()
    // Panel URL fixed at build time.
    internal val panelUrl = BuildConfig.PANEL_URL
    /**
     * Persists settings, viewing history, resume positions and watched flags; the view model saves
     * through it before or alongside each matching state change.
     */
    private val store = SettingsStore(application)
    /**
     * Holds the stored credentials and the chosen service id that `bootstrap` and `restoreSession`
     * read back.
     */
    private val sessionStore = SessionStore(application)
    /**
     * Seeded synchronously from stored preferences, so the first frame already uses the saved
     * theme preset and credentials before `bootstrap` has answered.
     */
    internal val _state = MutableStateFlow(
        run {
            val prefs = store.load()
            UiState(
                theme = SfTheme().withPreset(prefs.themePreset),
                username = sessionStore.username(),
                password = sessionStore.password(),
                settings = prefs,
            )
        },
    )
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Holds whichever channel list was loaded last. After a category pick that is only that
     * category; catch-up, search, history playback and `refreshEpg` reuse it.
     */
    private var allChannelsCache: List<Channel> = emptyList()
    /**
     * Filled by the Movies section load and by search; `logout` empties it, like the other two
     * caches.
     */
    private var vodCache: List<VodItem> = emptyList()
    private var seriesCache: List<SeriesItem> = emptyList()

    /**
     * Give up polling after this long.
     * 600_000 ms is 10 minutes.
     */
    private val torboxPollTimeoutMs = 600_000L
    /**
     * Minus one means no particular file in the torrent was requested.
     */
    internal var torboxPickFileIdx: Int = -1
    // Human title shown in the lookup status line.
    internal var torboxWatchTitle: String = ""
    /**
     * The result's file name, or its torrent name when that is blank; it is sent with watch
     * reports.
     */
    private var torboxWatchFile: String = ""

    /**
     * Bootstrap starts as soon as the view model exists; the route changes only when its coroutine
     * finishes.
     */
    init {
        bootstrap()
    }

    fun updateSettings(next: AppSettings) {
        // Saved before `previous` is read, so `previous` still holds the old settings and the
        // change flags below compare old against new.
        store.save(next)
        val previous = _state.value
        val themeChanged = previous.settings.themePreset != next.themePreset
        val layoutChanged = previous.settings.liveLayout != next.liveLayout
        val homeStyleChanged = previous.settings.homeStyle != next.homeStyle
        // Only a home-style change alters the section list here, because features and the
        // TorBox/Premiumize flags come from bootstrap and stay the same.
        val navSections = if (homeStyleChanged) {
            defaultNavSections(previous.features, next.homeStyle, previous.torboxEnabled, previous.premiumizeEnabled)
        } else {
            previous.navSections
        }
        // Switching to TILES jumps to Home; leaving TILES while on Home moves to TV, since Home is
        // no longer offered.
        var nextSection = when {
            homeStyleChanged && next.homeStyle == HomeStyle.TILES -> AppSection.Home
            homeStyleChanged && previous.section == AppSection.Home -> AppSection.TV
            else -> previous.section
        }
        // Guards against a section the panel does not offer; for example, TV with live disabled
        // becomes the first listed section.
        if (nextSection !in navSections) {
            nextSection = navSections.firstOrNull() ?: AppSection.TV
        }
        _state.update { state ->
            state.copy(
                settings = next,
                navSections = navSections,
                section = nextSection,
                theme = if (themeChanged) applyPanelColors(state.theme.withPreset(next.themePreset), state.panelColors) else state.theme,
                statusNote = when {
                    // Only one note is shown: a theme change wins over a home-style change, which
                    // wins over a layout change; no change clears the note.
                    themeChanged -> "Theme: ${next.themePreset.label()}"
                    homeStyleChanged -> "Home: ${next.homeStyle.label()}"
                    layoutChanged -> "Layout: ${next.liveLayout.label()}"
                    else -> ""
                },
            )
        }
        // Reapplies the favourites filter at once from the cached channels, so toggling a
        // favourite or favourites-only updates the TV list without a network load.
        if (_state.value.section == AppSection.TV && allChannelsCache.isNotEmpty()) {
            applyChannelFilters(allChannelsCache)
        }
        if (_state.value.section == AppSection.Movies) {
            // Re-sorts and re-filters the movies already on screen with the new sort and
            // hide-watched settings.
            applyVodFilters(_state.value.vodItems)
        }
        if (layoutChanged && next.liveLayout == LiveLayout.EPG_GRID && _state.value.section in listOf(AppSection.TV, AppSection.MyList) && _state.value.channels.isNotEmpty()) {
            // The grid needs full schedules, which `scheduleEpgLoad` fetches only in EPG_GRID
            // layout, so switching into the grid loads them for the visible channels.
            scheduleEpgLoad(_state.value.channels)
        }
        if (homeStyleChanged && nextSection != AppSection.Home) {
            // `selectSection` reloads that section's catalogue; Home has no catalogue, so it is
            // skipped.
            selectSection(nextSection)
        }
    }

    // Fetches the panel's bootstrap data, picks the service endpoint, builds theme, player, client,
    // TMDb and background settings, then writes the result into the UI state or reports that the
    // service cannot be reached.
    fun bootstrap() {
        viewModelScope.launch {
            try {
                val api = PanelApi(panelUrl)
                // The bootstrap request runs on the IO dispatcher, keeping the network call off
                // the main thread.
                val bootstrap = withContext(Dispatchers.IO) { bootstrapFromPanel(api) }
                val services = api.toServiceEndpoints(bootstrap)
                val savedServiceId = sessionStore.serviceId()
                // Picks the service in this order: an exact match on a non-blank saved id; else
                // the blank-id service when nothing was saved; else the first listed; else an
                // empty default. For example, saved "b" with [a, b] gives b.
                val service = services.firstOrNull { it.id.isNotBlank() && it.id == savedServiceId }
                    ?: services.firstOrNull { it.id.isBlank() && savedServiceId.isBlank() }
                    ?: services.firstOrNull()
                    ?: ServiceEndpoint()
                // The theme starts from the stored preset, takes the bootstrap values, then
                // carries the chosen service's name, provider type and lock flag.
                val theme = fromBootstrap(
                    SfTheme().withPreset(_state.value.settings.themePreset),
                    bootstrap,
                ).copy(
                    appName = service.displayName,
                    providerType = service.type.name.lowercase(),
                    lockServer = service.lockServer,
                )
                // A service with neither a primary URL nor an M3U URL cannot log in, so the error
                // is shown and the session restore below is skipped.
                val configureError = if (service.primaryUrl.isBlank() && service.m3uUrl.isBlank()) {
                    "Service not configured"
                } else null
                val app = extractUpdateInfo(bootstrap)
                // Without a features block from the panel, every flag takes the `PanelFeatures`
                // defaults.
                val features = bootstrap.features?.toFeatures() ?: PanelFeatures()
                val panelPlayer = bootstrap.player
                // Any player value the panel leaves out falls back to a built-in default: 3 s
                // buffer, 12 s connection timeout, no EPG offset, external player, PiP and
                // hardware decoding allowed.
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
                // Client defaults follow the same pattern: 7 history days, 7 catch-up days and
                // sleep presets of 15 to 120 minutes when the panel sends none.
                val clientDefaults = PanelClientDefaults(
                    showEpgInList = panelClient?.showEpgInList ?: true,
                    showChannelLogos = panelClient?.showChannelLogos ?: true,
                    historyDays = panelClient?.historyDays ?: 7,
                    sleepTimerPresetsMin = panelClient?.sleepTimerPresetsMin ?: listOf(15, 30, 45, 60, 90, 120),
                    catchupDaysDefault = panelClient?.catchupDaysDefault ?: 7,
                )
                var settings = _state.value.settings
                // The panel's offset is taken only while the user's offset is still 0, and it is
                // saved. For example, user 0 with panel 60 stores 60; after that the user's value
                // is non-zero, so later panel offsets are not adopted.
                val adoptPanelEpgOffset = settings.epgOffsetMinutes == 0 && playerDefaults.epgOffsetMinutes != 0
                if (adoptPanelEpgOffset) {
                    settings = settings.copy(epgOffsetMinutes = playerDefaults.epgOffsetMinutes)
                    store.save(settings)
                }
                if (playerDefaults.allowExternalPlayer && features.externalPlayer) {
                    settings.openExternalPlayer
                }
                val tmdbSettings = bootstrap.tmdb
                // TMDb backdrops are on only when the panel sends true. Each show flag is on
                // unless the panel sends false, and darken defaults to 0.45.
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
                        // Entries with a null or blank URL are dropped; surrounding spaces are
                        // trimmed from kept URLs.
                        if (url.isBlank()) null else BackdropItem(url = url, title = item.title.orEmpty())
                    },
                )
                val customBgSettings = bootstrap.backgrounds
                // Custom backgrounds show on Browse only when the panel sends true, while the
                // other show flags default to on; darken defaults to 0.55 here.
                val customBgState = CustomBackgroundState(
                    enabled = customBgSettings?.enabled == true,
                    rotate = customBgSettings?.rotate != false,
                    intervalSec = customBgSettings?.intervalSec ?: 12,
                    darken = (customBgSettings?.darken ?: 0.55).toFloat(),
                    showOnWelcome = customBgSettings?.showOnWelcome != false,
                    showOnLogin = customBgSettings?.showOnLogin != false,
                    showOnHome = customBgSettings?.showOnHome != false,
                    showOnBrowse = customBgSettings?.showOnBrowse == true,
                    images = (customBgSettings?.images ?: emptyList()).mapNotNull { item ->
                        val url = item.url?.trim().orEmpty()
                        if (url.isBlank()) null else BackdropItem(url = url, title = item.title.orEmpty())
                    },
                )
                val torboxConfig = bootstrap.torbox
                val torboxEnabled = torboxConfig?.enabled == true
                // Search needs TorBox enabled, and is on unless the panel explicitly sends search
                // false.
                val torboxSearchEnabled = torboxEnabled && torboxConfig?.search != false
                val premiumizeConfig = bootstrap.premiumize
                val premiumizeEnabled = premiumizeConfig?.enabled == true
                // A single update writes the whole bootstrap result, so observers never see a
                // half-applied configuration.
                _state.update { prev ->
                    prev.copy(
                        theme = theme,
                    endpoint = service,
                    endpoints = services,
                    panelColors = bootstrap.colors,
                    bootstrapError = configureError,
                    loginError = null,
                    username = sessionStore.username().ifBlank { prev.username },
                    password = sessionStore.password().ifBlank { prev.password },
                    settings = settings,
                    features = features,
                    playerDefaults = playerDefaults,
                    clientDefaults = clientDefaults,
                    navSections = defaultNavSections(features, settings.homeStyle, torboxEnabled, premiumizeEnabled),
                    history = store.loadHistory(),
                        latestAppVersion = app.latest,
                        updateAvailable = app.available,
                        updateUrlAndroid = app.url,
                        statusNote = "",
                        tmdb = tmdbState,
                        backgrounds = customBgState,
                        torboxEnabled = torboxEnabled,
                    torboxSearchEnabled = torboxSearchEnabled,
                    premiumizeEnabled = premiumizeEnabled,
                    )
                }
                // Runs after the update above cleared `statusNote`, so the update notice replaces
                // the blank note.
                if (_state.value.settings.autoCheckUpdates && app.available) {
                    _state.update { it.copy(statusNote = "Update available · ${app.latest}") }
                }

                // Restoring needs both a stored session and a configured URL; otherwise the user
                // starts from Welcome.
                if (sessionStore.hasSession() && (service.primaryUrl.isNotBlank() || service.m3uUrl.isNotBlank())) {
                    restoreSession()
                } else {
                    _state.update { it.copy(route = AppRoute.Welcome) }
                }
            } catch (e: Exception) {
                // Any failure, including a bootstrap that cannot be parsed, lands on Welcome with
                // the same message in both error fields.
                _state.update { it.copy(route = AppRoute.Welcome, bootstrapError = "Unable to reach service", loginError = "Unable to reach service") }
            }
        }
    }

    // Signs in again with the stored credentials, or falls back to the welcome screen when none are stored.
    private suspend fun restoreSession() {
        val u = sessionStore.username()
        val p = sessionStore.password()
        val e = _state.value.endpoint
        // A blank password is accepted only when the endpoint's login mode is "m3u_url"; a blank
        // username always sends the user to Welcome.
        if (u.isBlank() || (p.isBlank() && e.loginMode != "m3u_url")) {
            _state.update { it.copy(route = AppRoute.Welcome) }
            return
        }
        // The Processing route and the `busy` flag cover the login call; the stored credentials
        // are copied into state for the login form.
        _state.update { it.copy(route = AppRoute.Processing, busy = true, loginError = null, username = u, password = p) }
        try {
            val account = media.login(e, u, p, null)
            _state.update {
                it.copy(
                    account = account,
                    busy = false,
                    accountMessage = sanitizeText(account.message)
                )
            }
            // A restored session goes straight to the main screen, whereas a fresh login in
            // `performLogin` stops on Ready.
            enterMain()
        } catch (ex: Exception) {
            // A failed restore clears the stored session, so the next launch does not retry it,
            // and blanks the password field.
            sessionStore.clear()
            _state.update { it.copy(route = AppRoute.Login, busy = false, password = "", loginError = ex.publicError("Session expired — sign in again")) }
        }
    }

    private suspend fun performLogin(username: String, password: String) {
        val e = _state.value.endpoint
        _state.update { it.copy(route = AppRoute.Processing, busy = true, loginError = null, username = username, password = password) }
        try {
            val account = media.login(e, username, password, null)
            // Credentials and the service id are stored only after the login call succeeds, so a
            // failed attempt leaves the previous session untouched.
            sessionStore.saveCredentials(username, password)
            sessionStore.saveServiceId(e.id)
            _state.update {
                it.copy(
                    route = AppRoute.Ready,
                    busy = false,
                    account = account,
                    accountMessage = sanitizeText(account.message)
                )
            }
        } catch (ex: Exception) {
            _state.update { it.copy(route = AppRoute.Login, busy = false, loginError = ex.publicError("Login failed")) }
        }
    }

    /**
     * Navigating also clears the login error.
     */
    fun go(route: AppRoute) = _state.update { it.copy(route = route, loginError = null) }

    fun selectService(endpoint: ServiceEndpoint) {
        // The service id is saved before any login, so the next bootstrap preselects this service
        // even if the login is never finished.
        sessionStore.saveServiceId(endpoint.id)
        _state.update {
            it.copy(
                endpoint = endpoint,
                route = AppRoute.Login,
                theme = it.theme.copy(
                    appName = endpoint.displayName,
                    providerType = endpoint.type.name.lowercase(),
                    lockServer = endpoint.lockServer
                ),
                loginError = null
            )
        }
    }

    fun setUsername(v: String) = _state.update { it.copy(username = v) }
    fun setPassword(v: String) = _state.update { it.copy(password = v) }

    fun login() {
        val s = _state.value
        // An M3U service in "m3u_url" login mode can sign in without a username or password.
        val m3uOnlyLogin = s.endpoint.type == ProviderType.M3U && s.endpoint.loginMode == "m3u_url"
        if (!m3uOnlyLogin && (s.username.isBlank() || s.password.isBlank())) {
            _state.update { it.copy(loginError = "Enter username and password") }
            return
        }
        if (s.endpoint.primaryUrl.isBlank() && s.endpoint.m3uUrl.isBlank()) {
            _state.update { it.copy(loginError = "Service is not configured") }
            return
        }
        // Uses the credentials captured in `s` before launch, so edits made after tapping login do
        // not change this attempt.
        viewModelScope.launch { performLogin(s.username, s.password) }
    }

    fun startQrPairing() {
        // A new pairing cancels any earlier poll loop, so only one code is polled at a time.
        qrJob?.cancel()
        _state.update { it.copy(route = AppRoute.QrLogin, qrCode = "", qrPairUrl = "", qrPolling = true, qrError = null) }
        qrJob = viewModelScope.launch {
            try {
                val api = PairingApi(panelUrl)
                val session = api.start()
                _state.update { it.copy(qrCode = session.code, qrPairUrl = session.pairUrl) }
                // The deadline comes from the session's expiry in seconds; for example, 300 gives
                // five minutes, or about 100 polls at 3 s each.
                val deadline = System.currentTimeMillis() + session.expiresIn * 1000L
                while (isActive && System.currentTimeMillis() < deadline) {
                    // Each poll waits first, so the first status request comes 3 s after the code
                    // is shown.
                    delay(3000)
                    val poll = api.poll(session.code, session.pairToken)
                    when (poll.status) {
                        "claimed" -> {
                            _state.update { it.copy(qrPolling = false) }
                            // Log in with the credentials the panel released to
                            // this pairing.
                            performLogin(poll.username, poll.password)
                            return@launch
                        }
                        "expired", "invalid" -> {
                            _state.update { it.copy(qrPolling = false, qrError = "This code expired — try again") }
                            return@launch
                        }
                        else -> {} // any other status: keep polling
                    }
                }
                // Reached when the deadline passes without a claimed, expired or invalid answer.
                _state.update { it.copy(qrPolling = false, qrError = "This code expired — try again") }
            } catch (e: Exception) {
                // Failures of the start call or of any poll end pairing with a sanitised message.
                _state.update { it.copy(qrPolling = false, qrError = e.publicError("Could not start pairing")) }
            }
        }
    }

    fun cancelQrPairing() {
        // Cancelling returns to the password login form and stops the loading indicator.
        qrJob?.cancel()
        _state.update { it.copy(route = AppRoute.Login, qrPolling = false) }
    }

    fun enterMain() {
        val s = _state.value.settings
        val defaultSection = if (s.homeStyle == HomeStyle.TILES) AppSection.Home else AppSection.TV
        // Restore the saved section if this panel still offers it; otherwise
        // fall back to the first section that is not Settings.
        val nav = _state.value.navSections
        // For example, a saved "Movies" on a panel without VOD falls to the first non-Settings
        // section. An unknown saved name becomes Home in TILES style or TV otherwise, and is then
        // checked the same way.
        val saved = runCatching { AppSection.valueOf(s.lastSection) }
            .getOrDefault(defaultSection)
            .takeIf { it in nav && it != AppSection.Settings }
            ?: nav.firstOrNull { it != AppSection.Settings }
            ?: AppSection.TV
        _state.update {
            it.copy(
                route = AppRoute.Main,
                section = saved,
                history = store.loadHistory(),
            )
        }
        // Entering Main also triggers the catalogue load for the restored section.
        selectSection(saved)
    }

    fun selectSection(section: AppSection) {
        // EPG and search jobs belong to the old section and are cancelled. TorBox polling keeps
        // running only when the Torbox section is chosen.
        epgJob?.cancel()
        searchJob?.cancel()
        if (section != AppSection.Torbox) torboxPollJob?.cancel()
        // The last section is saved immediately, so `enterMain` can restore it on the next launch.
        store.save(
            _state.value.settings.copy(lastSection = section.name)
        )
        _state.update { s ->
            s.copy(
                settings = s.settings.copy(lastSection = section.name),
                section = section,
                selectedCategoryId = if (section == AppSection.TV && s.settings.rememberLastChannel) s.settings.lastCategoryId.ifBlank { "all" } else "all",
                channels = emptyList(),
                vodItems = emptyList(),
                seriesItems = emptyList(),
                catalogError = null,
                selectedVod = null,
                selectedSeries = null,
                episodes = emptyList(),
                catchupSelected = null,
                catchupProgrammes = emptyList(),
            )
        }
        // Replacing `loadJob` cancels any earlier catalogue load, whose result would otherwise
        // land in the new section.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loadingCatalog = true) }
            runCatching {
                when (section) {
                    // MyList loads the same live channels; `filteredChannels` then keeps only
                    // favourites because the section is MyList.
                    AppSection.TV, AppSection.MyList -> {
                        val cats = media.loadLiveCategories()
                        // Start with the first real category, skipping the "all" entry
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val channels = media.loadLiveChannels(firstCatId)
                        // The cache now holds only the first category's channels, and later
                        // selections overwrite it.
                        allChannelsCache = channels
                        applyChannelFilters(channels)
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, loadingCatalog = false)
                        }
                        // The guide is loaded only for channels that passed the filters, at most
                        // 40 of them.
                        scheduleEpgLoad(filteredChannels(channels))
                        // Reselects the saved last channel if it is in this first category.
                        restoreLastChannel(channels)
                    }
                    AppSection.Movies -> {
                        val cats = media.loadVodCategories()
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val items = media.loadVod(firstCatId)
                        vodCache = items
                        // `applyVodFilters` already writes `vodItems`; the update below repeats
                        // that alongside categories and the first selected movie.
                        val sorted = applyVodFilters(items)
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, vodItems = sorted, selectedVod = sorted.firstOrNull(), loadingCatalog = false)
                        }
                    }
                    AppSection.Shows -> {
                        val cats = media.loadSeriesCategories()
                        val firstCatId = cats.firstOrNull { it.id != "all" }?.id ?: "all"
                        val items = media.loadSeries(firstCatId)
                        seriesCache = items
                        _state.update {
                            it.copy(categories = cats, selectedCategoryId = firstCatId, seriesItems = items, selectedSeries = items.firstOrNull(), episodes = emptyList(), loadingCatalog = false)
                        }
                    }
                    AppSection.History -> {
                        _state.update { it.copy(categories = emptyList(), history = store.loadHistory(), loadingCatalog = false) }
                    }
                    AppSection.Catchup, AppSection.Recordings -> {
                        // Catch-up uses the cached channels if any; otherwise it loads every
                        // channel once and keeps them for search and later visits.
                        val all = if (allChannelsCache.isNotEmpty()) allChannelsCache else media.loadLiveChannels("all").also { allChannelsCache = it }
                        // Only channels with a TV archive offer catch-up
                        val archive = all.filter { it.tvArchive }
                        _state.update { it.copy(categories = emptyList(), catchupChannels = archive, catchupSelected = archive.firstOrNull(), catchupProgrammes = emptyList(), loadingCatalog = false) }
                        // The first archived channel's programme list starts loading at once, so
                        // the screen opens with something selected.
                        archive.firstOrNull()?.let { selectCatchupChannel(it) }
                    }
                    AppSection.Search -> {
                        _state.update { it.copy(categories = emptyList(), loadingCatalog = false) }
                        // Returning to Search reruns the query that is still in the box.
                        if (_state.value.searchQuery.isNotBlank()) runSearch(_state.value.searchQuery)
                    }
                    else -> _state.update { it.copy(categories = emptyList(), loadingCatalog = false) }
                }
            }.onFailure { error ->
                _state.update {
                    // `runCatching` also catches errors that are not `Exception`s; these are
                    // wrapped so `publicError` can still give a sanitised message or the fallback.
                    it.copy(
                        loadingCatalog = false,
                        catalogError = (error as? Exception ?: Exception(error.message ?: error.javaClass.simpleName))
                            .publicError("Failed to load catalogue")
                    )
                }
            }
        }
    }

    fun selectCategory(categoryId: String) {
        // Locked groups stay closed until the parental PIN has been entered.
        if (isCategoryLocked(categoryId) && !_state.value.unlockAdult) {
            // A locked group only shows this error; selection, saved category and loading all stay
            // as they were.
            _state.update { it.copy(catalogError = "Parental PIN required for this group (enable/unlock in Settings)") }
            return
        }
        // Guide loads for the old category would add entries for channels no longer shown, so they
        // are cancelled.
        epgJob?.cancel()
        store.save(_state.value.settings.copy(lastCategoryId = categoryId))
        // The selected channel and the guide map are cleared, because the old entries belong to
        // the previous category.
        _state.update { it.copy(selectedCategoryId = categoryId, selectedChannel = null, epgByChannelId = emptyMap(), loadingCatalog = true, catalogError = null, settings = it.settings.copy(lastCategoryId = categoryId)) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // The section is read when the coroutine runs, so a category pick applies to
                // whichever section is current then.
                when (_state.value.section) {
                    AppSection.TV, AppSection.MyList -> {
                        val chans = media.loadLiveChannels(categoryId)
                        // The cache is replaced with this category's channels, so search and
                        // catch-up later see only these.
                        allChannelsCache = chans
                        applyChannelFilters(chans)
                        _state.update { it.copy(loadingCatalog = false) }
                        scheduleEpgLoad(filteredChannels(chans))
                    }
                    AppSection.Movies -> {
                        val movies = media.loadVod(categoryId)
                        val sorted = applyVodFilters(movies)
                        _state.update { it.copy(vodItems = sorted, selectedVod = sorted.firstOrNull(), loadingCatalog = false) }
                    }
                    AppSection.Shows -> {
                        val series = media.loadSeries(categoryId)
                        _state.update { it.copy(seriesItems = series, selectedSeries = series.firstOrNull(), episodes = emptyList(), loadingCatalog = false) }
                    }
                    else -> _state.update { it.copy(loadingCatalog = false) }
                }
            } catch (e: Exception) {
                // On failure the previous lists stay, already emptied of selection, and the error
                // is shown.
                _state.update { it.copy(loadingCatalog = false, catalogError = e.publicError("Failed to load catalogue")) }
            }
        }
    }

    fun unlockParental(pin: String): Boolean {
        // The PIN is compared exactly, with no trimming; `unlockAdult` is only ever set true here,
        // never reset.
        val ok = pin == _state.value.settings.parentalPin
        if (ok) _state.update { it.copy(unlockAdult = true) }
        return ok
    }

    fun selectVod(item: VodItem) {
        _state.update { it.copy(selectedVod = item) }
    }

    fun selectSeries(item: SeriesItem) {
        _state.update {
            it.copy(
                selectedSeries = item, episodes = emptyList(), loadingCatalog = true
            )
        }
        // Episodes load in the background; a failure leaves the list empty and shows an error.
        viewModelScope.launch {
            try {
                val eps = media.loadEpisodes(item.id)
                _state.update {
                    it.copy(episodes = eps, loadingCatalog = false)
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loadingCatalog = false, catalogError = e.publicError("Failed to load episodes")
                    )
                }
            }
        }
    }

    fun toggleFavorite(channel: Channel) {
        val s = _state.value.settings
        val ids = s.favoriteChannelIds
        // Toggles membership: an id already present is removed, otherwise it is added.
        val next = if (channel.id in ids) ids - channel.id else ids + channel.id
        // Going through `updateSettings` saves the change and refilters the TV list from the
        // cache.
        updateSettings(s.copy(favoriteChannelIds = next))
    }

    fun playChannel(channel: Channel) {
        onChannelClick(channel)
    }

    // By the zap mode: the first pick selects the channel and previews it inline; a second pick
    // of the previewed channel, or FULLSCREEN mode, opens it full screen.
    fun onChannelClick(channel: Channel) {
        val s = _state.value
        // Full-screen mode, or a second pick of the channel already previewing, opens the player;
        // any other pick only previews it.
        if (s.settings.zapMode == ZapMode.FULLSCREEN || (s.preview != null && s.selectedChannel?.id == channel.id)) {
            openFullscreenLive(channel)
            return
        }
        try {
            // Building the player can throw, for example when no stream URL can be formed; the
            // catch records the error.
            val preview = livePlayer(channel, s.settings)
            _state.update { it.copy(selectedChannel = channel, preview = preview) }
        } catch (e: Exception) {
            // The channel stays selected even when its preview fails, so the guide and a second
            // pick still work.
            _state.update { it.copy(selectedChannel = channel, preview = null, catalogError = e.publicError("Unable to play")) }
        }
        // Loads the now/next guide for this channel unless a current programme is already known.
        ensureEpg(channel)
    }

    // The fallback is the provider's other format where the stream format setting allows one
    // (AUTO: HLS, then TS). The inline preview stops when the full-screen player opens.
    fun openFullscreenLive(channel: Channel) {
        try {
            val player = livePlayer(channel, _state.value.settings)
            _state.update {
                it.copy(
                    route = AppRoute.Player,
                    player = player,
                    playerError = null,
                    selectedChannel = channel,
                    preview = null,
                )
            }
            // Full-screen playback saves the last channel and writes history; previews do neither.
            rememberChannel(channel)
            // Each full-screen open restarts the sleep countdown from the configured minutes.
            armSleepTimer()
        } catch (e: Exception) {
            _state.update { it.copy(catalogError = e.publicError("Unable to play")) }
        }
    }

    private fun livePlayer(channel: Channel, settings: AppSettings): PlayerState {
        // The main request and the fallback are built from the same stream-format setting.
        val request = media.playLive(channel, settings.streamFormat)
        val fallback = media.playLiveFallback(channel, settings.streamFormat)
        return PlayerState(request, fallback, PlayerOptions.from(settings, contentId = request.contentId))
    }

    // TorBox lookup and resolve flows: coroutines that search TorBox for a series episode
    // or a VOD item, and that resolve a magnet link into a playable stream, updating the
    // UI state as they go.

    private fun playSeriesEpisodeOnTorbox(showTitle: String, hit: TorboxHit) {
        viewModelScope.launch {
            // `playerError` doubles as a progress line here, so the player screen shows the lookup
            // status.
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
                    playSeriesEpisodeSearch(api, showTitle, hit, this@AppViewModel)
                }
                // Prefers a cached hit with a play token, then any hit with a token; `null` means
                // nothing usable was found.
                res.results.firstOrNull { it.cached && it.playToken.isNotBlank() }
                    ?: res.results.firstOrNull { it.playToken.isNotBlank() }
            } catch (e: Exception) {
                // A failed lookup falls back to the hit that was passed in.
                null
            }
            // Without a usable search result, the hit passed in is tried, and it is refused below
            // when its token is blank.
            val chosen = found ?: hit
            var token = chosen.playToken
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
            // Season and episode come from the requested hit; the file index comes from the chosen
            // result when it is 0 or more.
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
                    searchTorboxBusy = true,
                    searchTorboxStatus = "Looking up ${item.title} on TorBox…",
                    searchTorboxError = null,
                )
            }
            try {
                val api = TorboxApi(panelUrl)
                // The search runs on IO; its results also fill the search section's TorBox list.
                val res = withContext(Dispatchers.IO) { playVodSearch(api, item) }
                _state.update { it.copy(searchTorbox = res.results, searchTorboxSeasons = res.seasons, searchTorboxTitle = res.matchedTitle, searchTorboxBusy = false) }
                // A cached hit is preferred because it can stream without waiting; otherwise the
                // first hit is used.
                val best = res.results.firstOrNull { it.cached } ?: res.results.firstOrNull()
                if (best == null) {
                    _state.update {
                        it.copy(
                            playerError = "Nothing on TorBox for ${item.title}",
                            searchTorboxBusy = false,
                            searchTorboxError = "Nothing on TorBox for ${item.title}",
                            searchTorboxStatus = null,
                        )
                    }
                    return@launch
                }
                // The chosen hit goes through the same resolve-and-play path as a manual pick.
                playTorboxHit(best)
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        playerError = e.publicError("TorBox search failed"),
                        searchTorboxBusy = false,
                        searchTorboxError = e.publicError("TorBox search failed"),
                        searchTorboxStatus = null,
                    )
                }
            }
        }
    }

    // Resolves one search hit and plays it once ready. The hit's title names the watch.
    fun playTorboxHit(hit: TorboxHit) {
        // Set even when the token is blank, so the lookup status and later watch reports use this
        // hit's title.
        torboxWatchTitle = hit.title
        if (hit.playToken.isBlank()) {
            _state.update {
                it.copy(
                    playerError = "No playable TorBox link for ${hit.title}",
                    searchTorboxError = "No playable TorBox link for ${hit.title}",
                    searchTorboxStatus = null,
                )
            }
            return
        }
        // Auto-play is on, so a ready resolve plays at once and a pending one plays when polling
        // sees it ready.
        resolveTorboxMagnet(
            magnet = hit.playToken,
            autoPlay = true,
            season = hit.season,
            episode = hit.episode,
            fileIdx = hit.fileIdx,
        )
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
        // Cancels any earlier poll, so an older torrent's status cannot overwrite this one's
        // result.
        torboxPollJob?.cancel()
        // These fields carry the request to the poll loop and to the watch reports, which run
        // after this call returns.
        torboxAutoPlay = autoPlay
        torboxPickSeason = season
        torboxPickEpisode = episode
        torboxPickFileIdx = fileIdx
        // This runs before the coroutine starts, so the previous torboxResult is cleared at once.
        _state.update {
            it.copy(
                torboxBusy = true,
                torboxError = null,
                torboxResult = null,
                searchTorboxStatus = if (autoPlay) "Resolving TorBox stream…" else it.searchTorboxStatus,
            )
        }
        // The resolve runs in its own untracked coroutine; only a later poll loop is kept in
        // `torboxPollJob`.
        viewModelScope.launch {
            try {
                val api = TorboxApi(panelUrl)
                val r = withContext(Dispatchers.IO) {
                    resolveTorboxMagnetResult(api, magnet, season, episode, fileIdx, this@AppViewModel)
                }
                // A ready result keeps the current status line; a pending auto-play one shows
                // "Caching on TorBox…".
                _state.update {
                    it.copy(
                        torboxBusy = false,
                        torboxResult = r,
                        searchTorboxStatus = if (r.isReady) it.searchTorboxStatus
                                             else if (autoPlay) "Caching on TorBox…" else it.searchTorboxStatus,
                    )
                }
                // Ready results play only for auto-play requests; manual resolves wait for the
                // user to call `playTorboxResult`.
                if (r.isReady) {
                    if (autoPlay) playTorboxResult()
                } else {
                    // Only pending results start polling, and `startTorboxPolling` ignores ids of
                    // 0 or below.
                    startTorboxPolling(r.torrentId)
                }
            } catch (e: Exception) {
                // On failure, torboxError is always set. The player and search errors are
                // set only for autoPlay requests, and the status line is always cleared.
                _state.update {
                    it.copy(
                        torboxBusy = false,
                        torboxError = e.publicError("TorBox resolve failed"),
                        playerError = if (autoPlay) e.publicError("TorBox resolve failed") else it.playerError,
                        searchTorboxStatus = null,
                        searchTorboxError = if (autoPlay) e.publicError("TorBox resolve failed") else it.searchTorboxError,
                    )
                }
            }
        }
    }

    fun updateTorboxMagnet(v: String) =
        _state.update { it.copy(torboxMagnet = v, torboxError = null) }

    // The TorBox section's manual resolve: no auto-play, the result is played with
    // playTorboxResult once ready. A pasted magnet has no title, so the result's name is used.
    fun resolveTorbox() {
        // Surrounding spaces are trimmed before the magnet is checked and sent.
        val magnet = _state.value.torboxMagnet.trim()
        if (magnet.isBlank()) {
            _state.update { it.copy(torboxError = "Paste a magnet link or info-hash") }
            return
        }
        // Clears any earlier title, so `playTorboxResult` will use the result's display name.
        torboxWatchTitle = ""
        resolveTorboxMagnet(magnet = magnet, autoPlay = false)
    }

    // ---------------------------------------------------------------------------
    // TorBox on-demand stream flow
    // ---------------------------------------------------------------------------

    /** Re-runs the TorBox watch check every 20s while the job is active; failures are ignored. */
    private fun startTorboxWatch() {
        torboxWatchJob?.cancel()
        // Copies the fields once, so later TorBox requests changing them do not alter what this
        // loop reports.
        val t = torboxWatchTitle
        val s = torboxPickSeason
        val ep = torboxPickEpisode
        val tid = torboxWatchTorrentId
        val fname = torboxWatchFile
        torboxWatchJob = viewModelScope.launch {
            val api = TorboxApi(panelUrl)
            while (isActive) {
                // The first report goes out at once, then every 20 s; each failed report is
                // dropped and the loop keeps going.
                runCatching { withContext(Dispatchers.IO) { runTorboxWatch(api, t, s, ep, tid, fname) } }
                delay(20_000)
            }
        }
    }

    /** One "watching" report for the running TorBox stream. */
    private suspend fun runTorboxWatch(api: TorboxApi, title: String, season: Int, episode: Int, torrentId: Long, fileName: String, status: String = "watching") {
        // The device key and label are read again for every report.
        api.reportWatch(
            deviceId = deviceKey(),
            deviceName = deviceLabel(),
            title = title,
            season = season,
            episode = episode,
            torrentId = torrentId,
            fileName = fileName,
            status = status,
        )
    }

    /** Polls [torrentId]'s status every 4s and stores it as torboxResult; once it is
     *  ready, plays it if auto-play is on. Stops on timeout or error. */
    private fun startTorboxPolling(torrentId: Long) {
        if (torrentId <= 0) return
        // There is no cancel here; each caller has already cancelled the previous poll, either in
        // `resolveTorboxMagnet` or via `selectSection`.
        torboxPollJob = viewModelScope.launch {
            val api = TorboxApi(panelUrl)
            // One deadline of 10 minutes from the start of polling.
            val timeoutAt = System.currentTimeMillis() + torboxPollTimeoutMs
            while (isActive) {
                // The delay comes before the check, so the first status request is 4 s after the
                // resolve.
                delay(4_000)
                if (System.currentTimeMillis() >= timeoutAt) {
                    val timeout = "Still caching after 10 minutes — TorBox may not have this torrent. Try a different link."
                    _state.update { it.copy(searchTorboxError = timeout, torboxError = timeout, searchTorboxStatus = null) }
                    return@launch
                }
                try {
                    val result = withContext(Dispatchers.IO) {
                        fetchTorboxStatus(api, torrentId, this@AppViewModel)
                    }
                    _state.update {
                        val status = if (!result.isReady && torboxAutoPlay) {
                            // For example, a progress of 0.374 shows "Caching on TorBox… 37%"; a
                            // progress of 0 shows no percentage.
                            val pct = (100 * result.progress).toInt().coerceIn(0, 100)
                            "Caching on TorBox…" + (if (pct > 0) " $pct%" else "")
                        } else {
                            // Ready results, or polls without auto-play, keep the status line that
                            // is already shown.
                            it.searchTorboxStatus
                        }
                        it.copy(
                            torboxResult = result,
                            searchTorboxStatus = status,
                        )
                    }
                    // Polling ends once the result is ready, playing it only when the request
                    // asked for auto-play.
                    if (result.isReady) {
                        if (torboxAutoPlay) playTorboxResult()
                        return@launch
                    }
                } catch (t: Exception) {
                    _state.update {
                        it.copy(
                            searchTorboxError = t.publicError("TorBox status failed"),
                            torboxError = t.publicError("TorBox status failed"),
                            searchTorboxStatus = null,
                        )
                    }
                    return@launch
                }
            }
        }
    }

    /** Stop polling and clear the TorBox state. */
    fun cancelTorbox() {
        // Cancels only the poll and the TorBox status fields; a playing TorBox stream and its
        // watch reports continue.
        torboxPollJob?.cancel()
        torboxAutoPlay = false
        _state.update {
            it.copy(
                torboxBusy = false,
                searchTorboxError = null,
                torboxResult = null,
                searchTorboxStatus = null,
            )
        }
    }

    /** Hand the torbox CDN URL to the in-app player as a normal stream. */
    fun playTorboxResult() {
        // Nothing happens without a resolved result, or while it is still caching.
        val r = _state.value.torboxResult ?: return
        if (!r.isReady) return
        // Marks the fallback as used, so a failure of this stream does not start another TorBox
        // lookup.
        torboxFallbackAttempted = true
        // A pasted magnet has no title, so the result's display name is used and kept for the
        // watch reports.
        val display = torboxWatchTitle.ifBlank { r.displayName }
        torboxWatchTitle = display
        torboxWatchTorrentId = r.torrentId
        torboxWatchFile = r.fileName.ifBlank { r.name }
        // The "torbox:" content id lets `maybeTorboxPlaybackFallback` recognise this stream, and
        // keys any resume position.
        val request = PlayRequest(
            title = display,
            url = r.streamUrl,
            contentId = "torbox:${r.torrentId}",
        )
        // No start position is passed, so a TorBox stream starts from the beginning.
        val opts = PlayerOptions.from(_state.value.settings, contentId = request.contentId)
        _state.update {
            // TorBox playback gets no fallback request, only the one stream URL.
            it.copy(
                route = AppRoute.Player,
                player = PlayerState(request, null, opts),
                playerError = null,
                searchTorboxStatus = null,
            )
        }
        // Starts the 20-second "watching" reports for this stream.
        startTorboxWatch()
    }

    internal fun deviceKey(): String {
        // Uses the secure ANDROID_ID; when it is null or blank, falls back to "android-" followed
        // by the device model.
        return Settings.Secure.getString(
            getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID,
        )?.ifBlank { null } ?: ("android-" + Build.MODEL)
    }

    internal fun deviceLabel(): String {
        val ctx = getApplication<Application>()
        // Reading device_name may throw; fall back to the model name / "Fire TV" instead.
        return runCatching {
            // The global "device_name" setting comes first; if it is blank, unreadable or throws,
            // the model name is used, then a fixed label when the model is blank.
            Settings.Global.getString(ctx.contentResolver, "device_name")
        }.getOrNull()?.ifBlank { null }
            ?: Build.MODEL.ifBlank { "Fire TV" }
    }

    private fun stopTorboxWatch() {
        // Read before the job is cleared, because the job's presence decides whether an end report
        // is owed.
        val wasWatching = torboxWatchJob != null
        torboxWatchJob?.cancel()
        torboxWatchJob = null
        // Nothing is recorded when no watch job was running and no title is set; the title is
        // cleared once its end is recorded, so closing a later player does not record it again.
        if (!wasWatching && torboxWatchTitle.isBlank()) return
        // Copies the values before the title is cleared, so the report keeps the stopped stream's
        // details.
        val title = torboxWatchTitle
        val season = torboxPickSeason
        val episode = torboxPickEpisode
        val torrentId = torboxWatchTorrentId
        val fileName = torboxWatchFile
        // The title is cleared synchronously, before the report coroutine runs, so a quick second
        // call returns early.
        torboxWatchTitle = ""
        viewModelScope.launch {
            // Failures here are ignored.
            runCatching {
                withContext(Dispatchers.IO) {
                    recordTorboxWatch(title, season, episode, torrentId, fileName)
                }
            }
        }
    }

    /** Reports once that the TorBox watch has ended. */
    private suspend fun recordTorboxWatch(title: String, season: Int, episode: Int, torrentId: Long, fileName: String) =
        runTorboxWatch(TorboxApi(panelUrl), title, season, episode, torrentId, fileName, status = "stopped")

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
                // The resolve runs on IO; `premiumizeBusy` covers only this call, not the polling
                // after it.
                val result = withContext(Dispatchers.IO) { resolvePremiumizeResult(api, magnet) }
                _state.update { it.copy(premiumizeBusy = false, premiumizeResult = result) }
                // While the transfer is still downloading, keep polling its status.
                if (result.status == "downloading") {
                    // Only a "downloading" status keeps polling; a blank transfer id is ignored by
                    // the poll starter.
                    startPremiumizePolling(result.transferId)
                }
            } catch (e: Exception) {
                _state.update { it.copy(premiumizeBusy = false, premiumizeError = e.publicError("Premiumize resolve failed")) }
            }
        }
    }

    private fun startPremiumizePolling(transferId: String) {
        if (transferId.isBlank()) return
        // Polls every 4 s with no time limit; it stops when the status leaves "downloading", on
        // the first error, or when cancelled.
        premiumizePollJob = viewModelScope.launch {
            val api = PremiumizeApi(panelUrl)
            while (isActive) {
                delay(4_000)
                try {
                    val result = withContext(Dispatchers.IO) { api.pollStatus(transferId) }
                    _state.update { it.copy(premiumizeResult = result) }
                    // The last result is already stored, so the screen shows the final status.
                    if (result.status != "downloading") break
                } catch (e: Exception) {
                    _state.update { it.copy(premiumizeError = e.publicError("Premiumize status failed")) }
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
        // Nothing plays until the result reports ready; no fallback stream is attached.
        if (!result.isReady) return
        val request = PlayRequest(
            title = result.displayName,
            url = result.streamUrl,
            contentId = "premiumize:${result.transferId}",
        )
        val playerOptions = PlayerOptions.from(
            settings = _state.value.settings,
            contentId = request.contentId,
        )
        _state.update {
            it.copy(
                route = AppRoute.Player,
                player = PlayerState(request, null, playerOptions),
                playerError = null,
            )
        }
    }

    fun playVod(item: VodItem) {
        // Each new movie gets one TorBox fallback attempt, as each episode does.
        torboxFallbackAttempted = false
        try {
            val req = media.playVod(item)
            // The "vod:" id is the form maybeTorboxPlaybackFallback reads; it also keys resume.
            val resumeId = req.contentId.ifBlank { "vod:${item.id}" }
            // The start position comes from the stored resume point only when resume is enabled;
            // otherwise playback starts at 0.
            val start = if (_state.value.settings.resumePlayback) store.getPosition(resumeId) else 0L
            val options = PlayerOptions.from(_state.value.settings, start, resumeId)
            // `selectedVod` is set so a later TorBox fallback knows which movie failed.
            _state.update { it.copy(selectedVod = item, player = PlayerState(req, null, options), route = AppRoute.Player, playerError = null) }
            // Movie playback restarts the sleep timer, as live and catch-up playback do.
            armSleepTimer()
        } catch (e: Exception) {
            _state.update { it.copy(catalogError = e.publicError("Unable to play")) }
        }
    }

    fun playEpisode(episode: Episode) {
        torboxFallbackAttempted = false
        // The show title comes from the selected series; a blank title is passed when none is
        // selected.
        val showTitle = _state.value.selectedSeries?.title ?: ""
        try {
            val req = media.playEpisode(episode, showTitle)
            // The "ep:" form is what `maybeTorboxPlaybackFallback` matches against the episode
            // list.
            val resumeId = req.contentId.ifBlank { "ep:${episode.id}" }
            val start = if (_state.value.settings.resumePlayback) store.getPosition(resumeId) else 0L
            val options = PlayerOptions.from(_state.value.settings, start, resumeId)
            _state.update { it.copy(player = PlayerState(req, null, options), route = AppRoute.Player, playerError = null) }
        } catch (e: Exception) {
            _state.update { it.copy(catalogError = e.publicError("Unable to play")) }
        }
    }

    fun onPlaybackProgress(contentId: String, positionMs: Long, durationMs: Long) {
        // Nothing is stored when resume is off or the content has no id.
        if (contentId.isBlank() || !_state.value.settings.resumePlayback) return
        store.setPosition(contentId, positionMs)
        // Close to the end counts as watched and resets the resume point.
        if (durationMs > 0 && positionMs > durationMs * 0.92) {
            // Past 92% counts as watched; for example, a 45-minute episode (2,700,000 ms) is done
            // after 2,484,000 ms. The position is then reset to 0, so replaying starts from the
            // top.
            store.setWatched(contentId, true)
            store.setPosition(contentId, 0L)
            maybeAutoNextEpisode()
        }
    }

    fun closePlayer() {
        // A sleep timer still counting down stops with the player. When the timer fires,
        // runSleepTimer calls this from inside the sleep job, past the end time; that job is not
        // cancelled and finishes its own update.
        if (System.currentTimeMillis() < _state.value.sleepEndsAtMs) sleepJob?.cancel()
        // Sends the "stopped" report for any TorBox stream before the player state is dropped.
        stopTorboxWatch()
        // `sleepEndsAtMs` is cleared as well, so no countdown shows once the player is gone.
        _state.update { it.copy(route = AppRoute.Main, player = null, playerError = null, sleepEndsAtMs = 0L) }
    }

    // Nothing plays while the activity is not visible: the inline preview stops, and an open
    // full-screen player closes (which also ends the TorBox watch).
    fun stopPlaybackForBackground() {
        // The preview is dropped unconditionally, while the full player closes only if one is
        // open.
        _state.update { it.copy(preview = null) }
        if (_state.value.player != null) closePlayer()
    }

    fun onPlayerError(msg: String) {
        // The player's message is stripped of URLs and host words before it is shown, with a
        // generic text when nothing is left.
        val safe = sanitizeText(msg).ifBlank { "Playback error" }
        _state.update { it.copy(playerError = safe) }
        // After the error is shown, a movie or episode may retry through TorBox when search is
        // enabled.
        maybeTorboxPlaybackFallback()
    }

    private fun maybeTorboxPlaybackFallback() {
        val s = _state.value
        // Allows at most one fallback per playback, and none while a Torbox resolve is already
        // running.
        if (!s.torboxSearchEnabled || torboxFallbackAttempted || s.torboxBusy) return
        // An empty content id matches neither prefix below, so nothing is retried.
        val contentId = s.player?.request?.contentId.orEmpty()
        // A failed TorBox stream is never retried through TorBox.
        if (contentId.startsWith("torbox:")) return
        val vod = s.selectedVod
        val series = s.selectedSeries
        // The failed episode is found by rebuilding its "ep:" id from the loaded episode list.
        val episode = s.episodes.firstOrNull { "ep:${it.id}" == contentId }
        when {
            // The movie branch uses the selected movie rather than parsing the id, relying on
            // `playVod` having set it.
            contentId.startsWith("vod:") && vod != null -> {
                torboxFallbackAttempted = true
                playVodViaTorbox(vod)
            }
            contentId.startsWith("ep:") && series != null && episode != null -> {
                torboxFallbackAttempted = true
                // The hit has no play token, so `playSeriesEpisodeOnTorbox` must find one by
                // search or report that nothing is playable.
                playSeriesEpisodeOnTorbox(
                    series.title,
                    TorboxHit(title = series.title, season = episode.season, episode = episode.episodeNum)
                )
            }
        }
    }

    fun refreshEpg() {
        // The repository's guide cache is dropped first, so the reload fetches fresh data.
        media.clearEpgCache()
        // Uses the visible channels, or the cached list when the section shows none.
        val chans = _state.value.channels.ifEmpty { allChannelsCache }
        if (chans.isEmpty()) {
            _state.update { it.copy(settingsMessage = "No channels to refresh") }
            return
        }
        _state.update { it.copy(epgByChannelId = emptyMap(), settingsMessage = "Refreshing guide…") }
        // The cleared map refills as each batch arrives.
        scheduleEpgLoad(chans)
    }

    fun clearEpgCache() {
        media.clearEpgCache()
        _state.update { it.copy(epgByChannelId = emptyMap(), settingsMessage = "Guide cache cleared") }
    }

    fun clearImageCache() {
        // The clearing runs on IO; the confirmation below is shown at once, without waiting for
        // it.
        viewModelScope.launch(Dispatchers.IO) {
            Coil.imageLoader(getApplication<Application>()).memoryCache?.clear()
            Coil.imageLoader(getApplication<Application>()).diskCache?.clear()
        }
        _state.update { it.copy(settingsMessage = "Image cache cleared") }
    }

    fun clearPlaybackPositions() {
        store.clearPositions()
        _state.update { it.copy(settingsMessage = "Resume positions cleared") }
    }

    fun prepareAppUpdate(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(updateMessage = "Checking for updates…", updateBusy = true) }
            try {
                val bootstrap: BootstrapResponse = withContext(Dispatchers.IO) {
                    prepareAppUpdateBootstrap(this@AppViewModel)
                }
                val info = extractUpdateInfo(bootstrap)
                // No URL means nothing is published; otherwise the hint says whether an update is
                // available or the installed version is current, followed by the URL.
                val hint = when {
                    info.url.isBlank() -> "No update is published yet"
                    info.available -> "Update available · ${info.latest.ifBlank { "new" }}\nOpens Downloader — after download, tap Install.\n${info.url}"
                    else -> "You are on the latest version (${BuildConfig.VERSION_NAME})\n${info.url}"
                }
                _state.update {
                    it.copy(
                        latestAppVersion = info.latest,
                        updateAvailable = info.available,
                        updateUrlAndroid = info.url,
                        updateMessage = hint,
                        updateBusy = false,
                    )
                }
                // The caller receives the update URL, or `null` when none is published or the
                // check failed.
                onResult(info.url.takeIf { it.isNotBlank() })
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        updateMessage = "Could not check for updates",
                        updateBusy = false,
                    )
                }
                onResult(null)
            }
        }
    }

    fun setUpdateHint(message: String) {
        _state.update { it.copy(updateMessage = message) }
    }

    fun refreshBackdrops() {
        viewModelScope.launch {
            try {
                val bootstrap = withContext(Dispatchers.IO) { refreshBackdropsBootstrap(this@AppViewModel) }
                val tmdb = bootstrap.tmdb
                // Built with the same defaults as in `bootstrap`, except custom-background darken,
                // which defaults to 0.45 here.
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
                        if (url.isBlank()) null else BackdropItem(url, b.title ?: "")
                    },
                )
                val bg = bootstrap.backgrounds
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
                    // The custom-background comparison covers enable, rotate, interval, image URLs
                    // and the four show flags.
                    val sameBg = prev.backgrounds.enabled == customBg.enabled &&
                        prev.backgrounds.rotate == customBg.rotate &&
                        prev.backgrounds.intervalSec == customBg.intervalSec &&
                        prev.backgrounds.images.map { it.url } == customBg.images.map { it.url } &&
                        prev.backgrounds.showOnHome == customBg.showOnHome &&
                        prev.backgrounds.showOnBrowse == customBg.showOnBrowse &&
                        prev.backgrounds.showOnWelcome == customBg.showOnWelcome &&
                        prev.backgrounds.showOnLogin == customBg.showOnLogin
                    // Panel colours are always reapplied. The backdrop objects are replaced only
                    // when a compared field differs; otherwise the previous objects stay in place.
                    if (sameTmdb && sameBg) {
                        prev.copy(
                            theme = prev.theme.applyPanelColors(bootstrap.colors),
                            panelColors = bootstrap.colors,
                        )
                    } else {
                        prev.copy(
                            theme = prev.theme.applyPanelColors(bootstrap.colors),
                            panelColors = bootstrap.colors,
                            tmdb = tmdbState,
                            backgrounds = customBg,
                        )
                    }
                }
            } catch (e: Exception) { }
        }
    }

    fun logout() {
        // The repository session and the stored credentials are cleared together.
        media.logout(); sessionStore.clear()
        // Caches are emptied, so the next account does not search or browse the previous account's
        // lists.
        allChannelsCache = emptyList(); vodCache = emptyList(); seriesCache = emptyList()
        // Stops any TorBox status polling still running from the previous session.
        torboxPollJob?.cancel()
        // The username stays filled in for the next login; only the password, account and content
        // are cleared.
        _state.update { it.copy(
            route = AppRoute.Welcome,
            password = "",
            account = null,
            categories = emptyList(),
            channels = emptyList(),
            vodItems = emptyList(),
            seriesItems = emptyList(),
            selectedChannel = null,
            player = null,
        ) }
    }

    private fun rememberChannel(channel: Channel) {
        // The last channel is saved only when remember-last-channel is on.
        if (_state.value.settings.rememberLastChannel) {
            val next = _state.value.settings.copy(lastChannelId = channel.id)
            store.save(next); _state.update { it.copy(settings = next) }
        }
        if (_state.value.features.history) {
            // History is written only when the panel enables it, and the list is re-read from the
            // store so the screen shows the saved order.
            store.pushHistory(HistoryEntry(channel.id, channel.name, channel.logo, channel.categoryId))
            _state.update { it.copy(history = store.loadHistory()) }
        }
    }

    fun setSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q) }
        // Debounces typing: each keystroke cancels the pending search. For example, letters typed
        // 200 ms apart run one search 280 ms after the last one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(280)
            runSearch(q)
        }
    }

    private suspend fun runSearch(q: String) {
        val query = q.trim()
        // Queries under two characters, after trimming, clear every result list without any
        // loading.
        if (query.length < 2) {
            _state.update {
                it.copy(
                    searchTorbox = emptyList(),
                    searchTorboxSeasons = emptyList(),
                    searchTorboxError = null,
                    searchTorboxBusy = false,
                    searchTorboxTitle = "",
                    searchChannels = emptyList(),
                    searchVod = emptyList(),
                    searchSeries = emptyList()
                )
            }
            return
        }

        _state.update {
            it.copy(
                searchTorboxError = null
            )
        }

        // Local search: filter cached channels/vod/series by name, loading on demand if needed.
        try {
            val needle = query.lowercase()
            // Empty caches are filled with the "all" lists on demand; a failed load leaves that
            // cache empty and the search continues.
            if (allChannelsCache.isEmpty()) try { allChannelsCache = media.loadLiveChannels("all") } catch (_: Throwable) {}
            if (vodCache.isEmpty()) try { vodCache = media.loadVod("all") } catch (_: Throwable) {}
            if (seriesCache.isEmpty()) try { seriesCache = media.loadSeries("all") } catch (_: Throwable) {}
            // Case-insensitive substring match, capped at 80 channels and 40 movies and series
            // each.
            val chans = allChannelsCache.filter { it.name.lowercase().contains(needle) }.take(80)
            val vods = vodCache.filter { it.title.lowercase().contains(needle) }.take(40)
            val series = seriesCache.filter { it.title.lowercase().contains(needle) }.take(40)
            _state.update {
                it.copy(
                    searchChannels = chans,
                    searchVod = vods,
                    searchSeries = series
                )
            }
        } catch (error: Exception) {
        }

        // With TorBox search off, the TorBox results are cleared and the local results stand
        // alone.
        if (!_state.value.torboxSearchEnabled || query.length < 2) {
            _state.update {
                it.copy(
                    searchTorboxBusy = false,
                    searchTorbox = emptyList(),
                    searchTorboxSeasons = emptyList(),
                    searchTorboxTitle = ""
                )
            }
            return
        }

        _state.update {
            it.copy(
                searchTorboxBusy = true,
                searchTorboxError = null
            )
        }
        try {
            val api = TorboxApi(panelUrl)
            // The TorBox search runs on IO, after the local results are already on screen.
            val response = withContext(Dispatchers.IO) {
                runSearchFound(api, query)
            }
            // Ignore the answer if the user has typed a different query meanwhile.
            val latestQuery = _state.value.searchQuery.trim()
            // Drops a stale answer when the query changed while the request was running, so older
            // results cannot replace newer ones.
            if (latestQuery != query) return
            _state.update {
                it.copy(
                    searchTorboxBusy = false,
                    searchTorbox = response.results,
                    searchTorboxSeasons = response.seasons,
                    searchTorboxTitle = response.matchedTitle,
                    searchTorboxError = if (response.results.isEmpty() && response.seasons.isEmpty()) {
                        "No TorBox matches"
                    } else {
                        // The error is set only when there are neither results nor seasons.
                        null
                    }
                )
            }
        } catch (error: Exception) {
            val latestQuery = _state.value.searchQuery.trim()
            // A failure for an outdated query is dropped as well.
            if (latestQuery != query) return
            _state.update {
                it.copy(
                    searchTorboxBusy = false,
                    searchTorbox = emptyList(),
                    searchTorboxSeasons = emptyList(),
                    searchTorboxTitle = "",
                    searchTorboxError = error.publicError("TorBox search failed")
                )
            }
        }
    }

    fun playHistory(entry: HistoryEntry) {
        // Uses the cached channel when present; otherwise it builds a minimal channel from the
        // history entry's id, name, logo and category.
        val channel = allChannelsCache.firstOrNull { it.id == entry.id }
            ?: Channel(entry.id, entry.name, entry.logo, entry.categoryId)
        openFullscreenLive(channel)
    }

    fun clearHistory() {
        // The stored history and the on-screen list are both emptied.
        store.clearHistory()
        _state.update {
            it.copy(
                statusNote = "History cleared",
                history = emptyList(),
            )
        }
    }

    fun selectCatchupChannel(channel: Channel) {
        _state.update {
            it.copy(
                loadingCatalog = true,
                catchupSelected = channel,
                catchupProgrammes = emptyList(),
            )
        }
        // The load is not kept in a job, so it is not cancelled when another channel is picked.
        viewModelScope.launch {
            try {
                val programmes = media.loadArchiveProgrammes(channel)
                _state.update { state ->
                    state.copy(
                        loadingCatalog = false,
                        catchupProgrammes = programmes,
                    )
                }
            } catch (e: Exception) {
                _state.update { state ->
                    state.copy(
                        loadingCatalog = false,
                        catalogError = e.publicError("Unable to load catch-up"),
                    )
                }
            }
        }
    }

    fun playCatchup(programme: EpgProgramme) {
        // Does nothing unless a catch-up channel is selected.
        val channel = _state.value.catchupSelected ?: return
        try {
            val request = media.playCatchup(channel, programme)
            val fallback = media.playCatchupFallback(channel, programme)
            // Catch-up gets no resume position or content id.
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
            _state.update { it.copy(catalogError = e.publicError("Unable to play catch-up")) }
        }
    }

    fun setSleepTimerMinutes(minutes: Int) {
        // Clamped to 0–240 minutes; for example, 300 becomes 240 and -5 becomes 0, which turns the
        // timer off.
        val safe = minutes.coerceIn(0, 240)
        updateSettings(_state.value.settings.copy(sleepTimerMinutes = safe))
        // A playing item restarts its countdown with the new value; otherwise any pending
        // countdown is cancelled and cleared.
        if (_state.value.player != null) armSleepTimer() else {
            sleepJob?.cancel()
            _state.update { it.copy(sleepEndsAtMs = 0L) }
        }
    }

    private fun armSleepTimer() {
        sleepJob?.cancel()
        val minutes = _state.value.settings.sleepTimerMinutes
        // The timer runs only when the panel enables it and the minutes are above 0; otherwise the
        // end time is cleared.
        if (!_state.value.features.sleepTimer || minutes <= 0) {
            _state.update { it.copy(sleepEndsAtMs = 0L) }
            return
        }
        // For example, 30 minutes sets the end to now plus 1,800,000 ms.
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        _state.update { it.copy(sleepEndsAtMs = endsAt) }
        sleepJob = viewModelScope.launch {
            runSleepTimer(minutes, this@AppViewModel)
        }
    }

    private fun restoreLastChannel(channels: List<Channel>) {
        val saved = _state.value.settings
        // Nothing is restored when the feature is off or no channel was saved; a channel outside
        // this list stays unselected.
        if (!saved.rememberLastChannel || saved.lastChannelId.isBlank()) return
        channels.firstOrNull { it.id == saved.lastChannelId }?.let { last ->
            _state.update { it.copy(selectedChannel = last) }
        }
    }

    private fun scheduleEpgLoad(channels: List<Channel>) {
        epgJob?.cancel()
        // Guide data is requested only for the first 40 channels of the list passed in.
        val shortEpgChannels = channels.take(40)
        if (shortEpgChannels.isEmpty()) return
        // The layout is read once, when the load is scheduled.
        val loadFullSchedule =
            _state.value.settings.liveLayout == LiveLayout.EPG_GRID
        epgJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Batches of 40; the callback merges each partial map as it arrives, applying the
                // current EPG offset, so the guide fills progressively.
                media.loadShortEpgBatch(shortEpgChannels, 40) { map ->
                    val adjusted = applyEpgOffset(map, _state.value.settings.epgOffsetMinutes)
                    _state.update { it.copy(epgByChannelId = it.epgByChannelId + adjusted) }
                }
                if (loadFullSchedule) {
                    // Full schedules are loaded after now/next, in batches of 30, for the grid
                    // layout only.
                    media.loadScheduleBatch(shortEpgChannels, 30) { map ->
                        val adjusted = applyScheduleOffset(map, _state.value.settings.epgOffsetMinutes)
                        _state.update {
                            it.copy(
                                epgScheduleByChannelId = it.epgScheduleByChannelId + adjusted,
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
        // An offset of 0 returns the same map with no copying.
        if (offsetMin == 0) return map
        // For example, an offset of 60 minutes shifts each time by 3,600,000 ms; start or end
        // times of 0 or below are left unchanged.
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

    private fun ensureEpg(channel: Channel) {
        // Skips the request when the channel already has a current programme.
        val existing = _state.value.epgByChannelId[channel.id]
        if (existing?.now != null) return
        viewModelScope.launch(Dispatchers.IO) {
            val raw = media.loadShortEpg(channel.id)
            val mapped = applyEpgOffset(mapOf(channel.id to raw), _state.value.settings.epgOffsetMinutes)
            // A channel missing from the mapped result gets an empty now/next entry, so it is not
            // left without an entry.
            val epg = mapped[channel.id] ?: EpgNowNext()
            _state.update { it.copy(epgByChannelId = it.epgByChannelId + (channel.id to epg)) }
        }
    }

    private fun applyEpgOffset(raw: Map<String, EpgNowNext>, offsetMinutes: Int): Map<String, EpgNowNext> {
        if (offsetMinutes == 0) return raw
        val shiftMs = offsetMinutes * 60_000L
        // Null programmes stay null; times of 0 or below stay unchanged, as in
        // `applyScheduleOffset`.
        fun shiftProgramme(p: EpgProgramme?): EpgProgramme? = p?.copy(
            startMs = if (p.startMs > 0L) p.startMs + shiftMs else p.startMs,
            endMs = if (p.endMs > 0L) p.endMs + shiftMs else p.endMs
        )
        return raw.mapValues { (_, nn) ->
            EpgNowNext(
                now = shiftProgramme(nn.now),
                next = shiftProgramme(nn.next)
            )
        }
    }

    private fun filteredChannels(channels: List<Channel>): List<Channel> {
        val s = _state.value.settings
        var filtered = channels
        // Favourites-only mode, or the MyList section, keeps only favourite channels; otherwise
        // the list passes through unchanged.
        if (s.favoritesOnly || _state.value.section == AppSection.MyList) {
            filtered = filtered.filter { it.id in s.favoriteChannelIds }
        }
        return filtered
    }
    private fun applyChannelFilters(channels: List<Channel>) {
        val filtered = filteredChannels(channels)
        _state.update { it.copy(channels = filtered) }
    }

    private fun applyVodFilters(items: List<VodItem>): List<VodItem> {
        val s = _state.value.settings
        // Sorts with the repository's sort for the chosen order, then drops items the store marks
        // watched when hide-watched is on.
        var filtered = media.sortVod(items, s.vodSort)
        if (s.hideWatched) {
            filtered = filtered.filterNot { store.isWatched("" + it.id) }
        }
        // Writes `vodItems` itself and also returns the list for callers that store it again.
        _state.update { it.copy(vodItems = filtered) }
        return filtered
    }

    // A category counts as locked when the parental PIN is on and its id or name contains an adult keyword.
    private fun isCategoryLocked(categoryId: String): Boolean {
        if (!_state.value.settings.parentalPinEnabled) return false
        // The category name comes from the loaded categories; an unknown id is matched on its id
        // alone.
        val categoryName = _state.value.categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
        val text = "$categoryId $categoryName".lowercase()
        // Case-insensitive substring test; for example, a group named "Adults Only" contains
        // "adult" and is locked.
        return listOf("adult", "xxx", "18+", "porn", "erotic").any { text.contains(it) }
    }

    // Plays the following episode once the current one has been marked watched.
    private fun maybeAutoNextEpisode() {
        val s = _state.value
        // Runs only when auto-play of the next episode is enabled.
        if (!s.settings.autoPlayNextEpisode) return
        val key = s.player?.options?.contentId.orEmpty()
        if (!key.startsWith("")) return
        val currentId = key.removePrefix("")
        val list = s.episodes
        val idx = list.indexOfFirst { it.id == currentId }
        // Stops when the episode is not in the list or is the last one; for example, index 2 of 3
        // episodes is the last index.
        if (idx < 0 || idx >= list.lastIndex) return
        val next = list[idx + 1]
        // The next episode plays only when the store shows the current key as watched.
        if (store.isWatched(key)) playEpisode(next)
    }
    companion object {
        private data class UpdateInfo(val latest: String, val url: String, val available: Boolean)

        private fun extractUpdateInfo(bootstrap: BootstrapResponse): UpdateInfo {
            val system = bootstrap.system
            /**
             * When no latest version is published, the minimum app version is used instead.
             */
            var latest = system?.latestAppVersion?.trim().orEmpty()
            if (latest.isBlank()) latest = system?.minAppVersion?.trim().orEmpty()
            val rawUrl = system?.updateUrlAndroid?.trim().orEmpty().let { url ->
                if (url.isBlank()) return@let ""
                if (latest.isBlank() || url.contains("")) return@let url
                if (url.contains('?')) url + "" + latest else url + "" + latest
            }
            /**
             * An update counts as available only with a URL: either no version to compare, or a
             * remote version newer than the installed one.
             */
            val available = rawUrl.isNotBlank() && (latest.isBlank() || isRemoteNewer(latest, BuildConfig.VERSION_NAME))
            return UpdateInfo(latest = latest, url = rawUrl, available = available)
        }

        fun isRemoteNewer(remote: String, local: String): Boolean {
            fun parts(v: String) = v.trim().removePrefix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
            val r = parts(remote)
            val l = parts(local)
            // Compares the number lists part by part up to the longer length; a part that is not a
            // number counts as 0.
            val n = maxOf(r.size, l.size)
            for (i in 0 until n) {
                val rv = r.getOrElse(i) { 0 }
                val lv = l.getOrElse(i) { 0 }
                // The first differing part decides; for example, [1, 10] beats [1, 9] numerically.
                if (rv != lv) return rv > lv
            }
            // Equal lists are not newer; a missing part counts as 0, so [1, 2] against [1, 2, 0]
            // gives false.
            return false
        }

        /**
         * Falls back to the given text when the message is empty or nothing is left after
         * sanitising.
         */
        fun Throwable.publicError(fallback: String): String = sanitizeText(message.orEmpty()).ifBlank { fallback }

        fun sanitizeText(raw: String): String {
            // Blank input returns an empty string, which `publicError` and `onPlayerError` replace
            // with their fallback texts.
            if (raw.isBlank()) return ""
            // Remove URLs and host-related words from the text.
            var s = raw
            // Removes each http or https URL up to the next whitespace.
            s = s.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex(""), "")
            // Removes these host-related words with any colon or spaces after them; for example,
            // "Bad server: timeout" becomes "Bad timeout".
            s = s.replace(Regex("(?i)\\b(dns|host|hostname|server|portal|endpoint|m3u)\\b[:\\s]*"), "")
            return s.trim().trim(*charArrayOf())
        }
    }
}
