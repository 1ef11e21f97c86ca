package com.solrilia.app.settings

/**
 * Every property has a default, so AppSettings() builds a complete configuration and copy(...) can
 * change single fields while keeping the rest. As a data class it compares by value, so two
 * instances with the same fields are equal. favoriteChannelIds is a Set, so adding the same id
 * twice keeps one entry.
 */
data class AppSettings(
    // playback & stream
    val streamFormat: StreamFormat = StreamFormat.AUTO,
    val bufferSize: BufferSize = BufferSize.NORMAL,
    val decodeMode: DecodeMode = DecodeMode.AUTO,
    val playerEngine: PlayerEngine = PlayerEngine.EXOPLAYER,
    val startupTimeoutSec: Int = 20,
    val openExternalPlayer: Boolean = false,
    // picture
    val aspectRatio: AspectMode = AspectMode.FIT,
    // tracks
    val defaultAudioLang: String = "auto",
    val defaultSubtitleLang: String = "off",
    val subtitleSize: SubtitleSize = SubtitleSize.NORMAL,
    val audioDelayMs: Int = 0,
    val volumeBoost: Boolean = false,
    // watching
    val resumePlayback: Boolean = true,
    val autoPlayNextEpisode: Boolean = true,
    val vodSort: VodSort = VodSort.NAME,
    val posterSize: PosterSize = PosterSize.COMFORTABLE,
    val hideWatched: Boolean = false,
    val parentalPinEnabled: Boolean = false,
    val parentalPin: String = "",
    val epgRefresh: EpgRefresh = EpgRefresh.ON_OPEN,
    // live TV behaviour
    val clockFormat: ClockFormat = ClockFormat.H24,
    val zapMode: ZapMode = ZapMode.PREVIEW_THEN_FULL,
    val rememberLastChannel: Boolean = true,
    val favoritesOnly: Boolean = false,
    val favoriteChannelIds: Set<String> = emptySet(),
    val epgOffsetMinutes: Int = 0,
    val sleepTimerMinutes: Int = 0,
    // interface
    val themePreset: ThemePreset = ThemePreset.MIDNIGHT,
    val homeStyle: HomeStyle = HomeStyle.SIDEBAR,
    val liveLayout: LiveLayout = LiveLayout.CLASSIC,
    val uiScale: UiScale = UiScale.NORMAL,
    val showPlayerClock: Boolean = true,
    val reducedMotion: Boolean = false,
    val keepScreenOn: Boolean = true,
    val checkConnectionOnOpen: Boolean = true,
    val autoCheckUpdates: Boolean = true,
    val confirmExit: Boolean = true,
    val overscanSafe: Boolean = false,
    // internal memory
    val lastChannelId: String = "",
    val lastCategoryId: String = "all",
    val lastSection: String = "TV"
)
