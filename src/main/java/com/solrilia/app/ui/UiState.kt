/*
 * Holds the app's whole screen state in one immutable value. It covers login and QR pairing, live
 * TV with its EPG maps, the movie and series catalogs, the player, updates, settings, panel
 * policy, search, history, catchup, the sleep timer, backgrounds, and the TorBox and Premiumize
 * flows. Every property has a default, so a bare constructor call gives a start state: the splash
 * route, the TV section and the "all" category selected. Changes are made by copying with new
 * values, and because it is a data class, two states with equal fields compare equal. Several
 * groups pair a busy flag, a nullable error and a nullable result, where null means none is held.
 */
package com.solrilia.app.ui

import com.solrilia.app.BuildConfig
import com.solrilia.app.data.AccountInfo
import com.solrilia.app.data.AppColors
import com.solrilia.app.data.Category
import com.solrilia.app.data.Channel
import com.solrilia.app.data.CustomBackgroundState
import com.solrilia.app.data.EpgNowNext
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.Episode
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.PanelClientDefaults
import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.data.PanelPlayerDefaults
import com.solrilia.app.data.PremiumizeResult
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.ServiceEndpoint
import com.solrilia.app.data.TmdbBackdropState
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.TorboxResult
import com.solrilia.app.data.TorboxSeason
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.ui.screens.AppSection
import com.solrilia.app.ui.theme.SfTheme

/**
 * Defaults are evaluated each time an instance is constructed. appVersion takes the build's
 * version name. navSections is built from a fresh PanelFeatures() rather than from the features
 * argument, so copying in new panel features leaves navSections as it was unless it is also
 * passed. sleepEndsAtMs uses 0 to mean no timer and otherwise holds an epoch time in milliseconds,
 * so it is compared with the current epoch time in the same unit. The two EPG maps are keyed by
 * channel id strings, and a channel with no entry just yields no value from the map.
 */
data class UiState(
    val theme: SfTheme = SfTheme(),
    val route: AppRoute = AppRoute.Splash,
    val endpoint: ServiceEndpoint = ServiceEndpoint(),
    val endpoints: List<ServiceEndpoint> = emptyList(),

    /** All panel-configured colors. */
    val panelColors: AppColors? = null,

    val statusNote: String = "",
    val bootstrapError: String? = null,

    val username: String = "",
    val password: String = "",
    val loginError: String? = null,
    val busy: Boolean = false,

    // QR code login state.
    val qrCode: String = "",
    val qrPairUrl: String = "",
    val qrPolling: Boolean = false,
    val qrError: String? = null,

    val account: AccountInfo? = null,
    val accountMessage: String = "",

    val section: AppSection = AppSection.TV,

    // Live TV.
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String = "all",
    val channels: List<Channel> = emptyList(),
    val selectedChannel: Channel? = null,
    val preview: PlayerState? = null,
    val epgByChannelId: Map<String, EpgNowNext> = emptyMap(),

    val epgScheduleByChannelId: Map<String, List<EpgProgramme>> = emptyMap(),

    // Movies/Series.
    val vodItems: List<VodItem> = emptyList(),
    val seriesItems: List<SeriesItem> = emptyList(),
    val selectedVod: VodItem? = null,
    val selectedSeries: SeriesItem? = null,
    val episodes: List<Episode> = emptyList(),
    val loadingCatalog: Boolean = false,
    val catalogError: String? = null,

    // Player.
    val player: PlayerState? = null,
    val playerError: String? = null,

    // Updater.
    val appVersion: String = BuildConfig.VERSION_NAME,
    val latestAppVersion: String = "",
    val updateAvailable: Boolean = false,
    val updateUrlAndroid: String = "",
    val updateMessage: String = "",
    val updateBusy: Boolean = false,

    // Settings.
    val settings: AppSettings = AppSettings(),
    val settingsMessage: String = "",
    val unlockAdult: Boolean = false,

    // Panel-managed policy.
    val features: PanelFeatures = PanelFeatures(),
    val playerDefaults: PanelPlayerDefaults = PanelPlayerDefaults(),
    val clientDefaults: PanelClientDefaults = PanelClientDefaults(),

    // Navigation layout.
    val navSections: List<AppSection> = defaultNavSections(PanelFeatures()),

    // Global search.
    val searchQuery: String = "",
    val searchChannels: List<Channel> = emptyList(),
    val searchVod: List<VodItem> = emptyList(),
    val searchSeries: List<SeriesItem> = emptyList(),

    // Watch history.
    val history: List<HistoryEntry> = emptyList(),

    // Catchup / archive TV.
    val catchupChannels: List<Channel> = emptyList(),
    val catchupSelected: Channel? = null,
    val catchupProgrammes: List<EpgProgramme> = emptyList(),

    // Sleep timer (epoch ms when sleep playback ends, or 0 if none).
    val sleepEndsAtMs: Long = 0,

    val tmdb: TmdbBackdropState = TmdbBackdropState(),

    /** Custom backgrounds. */
    val backgrounds: CustomBackgroundState = CustomBackgroundState(),

    // TorBox.
    val torboxEnabled: Boolean = false,
    val torboxSearchEnabled: Boolean = false,
    val torboxMagnet: String = "",
    val torboxBusy: Boolean = false,
    val torboxError: String? = null,
    val torboxResult: TorboxResult? = null,
    val searchTorbox: List<TorboxHit> = emptyList(),
    val searchTorboxSeasons: List<TorboxSeason> = emptyList(),
    val searchTorboxTitle: String = "",
    val searchTorboxBusy: Boolean = false,
    val searchTorboxError: String? = null,
    val searchTorboxStatus: String? = null,

    // Premiumize.
    val premiumizeEnabled: Boolean = false,
    val premiumizeMagnet: String = "",
    val premiumizeBusy: Boolean = false,
    val premiumizeError: String? = null,
    val premiumizeResult: PremiumizeResult? = null,
)
