/*
 * Holds user preferences as one immutable value with defaults, plus display labels for each option
 * enum and helpers that turn settings into playback numbers. A caller changes a setting by copying
 * the data class rather than mutating it. Every label function is a when expression with no else
 * branch, so adding an enum constant stops compilation until a label is added here. The buffer
 * helpers map bufferSize to a minimum and maximum buffer length in milliseconds, and
 * playbackTimeoutMs clamps the startup timeout before converting it.
 */
package com.solrilia.app.settings

/**
 * Every field has a default, so AppSettings() yields a complete configuration and copy(...) can
 * change one field at a time; generated equality compares all fields, and favoriteChannelIds is a
 * Set, so the order of ids never affects it.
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

fun StreamFormat.label(): String = when (this) {
    StreamFormat.AUTO -> "Auto (HLS → TS)"
    StreamFormat.HLS -> "HLS (m3u8)"
    StreamFormat.TS -> "MPEG-TS"
}

fun BufferSize.label(): String = when (this) {
    BufferSize.LOW -> "Low"
    BufferSize.NORMAL -> "Normal"
    BufferSize.LARGE -> "Large"
}

fun DecodeMode.label(): String = when (this) {
    DecodeMode.AUTO -> "Auto"
    DecodeMode.HARDWARE -> "Hardware"
    DecodeMode.SOFTWARE -> "Software"
}

fun PlayerEngine.label(): String = when (this) {
    PlayerEngine.EXOPLAYER -> "ExoPlayer"
    PlayerEngine.EXO_FFMPEG -> "ExoPlayer + FFmpeg path"
    PlayerEngine.VLC -> "VLC fallback"
}

fun AspectMode.label(): String = when (this) {
    AspectMode.FIT -> "Fit"
    AspectMode.FILL -> "Fill"
    AspectMode.STRETCH -> "Stretch"
    AspectMode.ZOOM -> "Zoom"
}

fun SubtitleSize.label(): String = when (this) {
    SubtitleSize.SMALL -> "Small"
    SubtitleSize.NORMAL -> "Normal"
    SubtitleSize.LARGE -> "Large"
}

fun VodSort.label(): String = when (this) {
    VodSort.NAME -> "A–Z"
    VodSort.DATE -> "Date added"
    VodSort.RATING -> "Rating"
}

fun PosterSize.label(): String = when (this) {
    PosterSize.COMPACT -> "Compact"
    PosterSize.COMFORTABLE -> "Comfortable"
}

fun EpgRefresh.label(): String = when (this) {
    EpgRefresh.ON_OPEN -> "On open"
    EpgRefresh.HOURLY -> "Every hour"
    EpgRefresh.EVERY_3H -> "Every 3 hours"
}

fun ClockFormat.label(): String = when (this) {
    ClockFormat.H12 -> "12-hour"
    ClockFormat.H24 -> "24-hour"
}

fun ZapMode.label(): String = when (this) {
    ZapMode.PREVIEW_THEN_FULL -> "Preview then fullscreen"
    ZapMode.FULLSCREEN -> "Fullscreen immediately"
}

fun UiScale.label(): String = when (this) {
    UiScale.NORMAL -> "Normal"
    UiScale.LARGE -> "Large (TV)"
}

/**
 * MIDNIGHT is shown as "Neon Cinema", so the displayed text differs from the constant name;
 * themePreset holds the constant, and changing this text does not change that value.
 */
fun ThemePreset.label(): String = when (this) {
    ThemePreset.MIDNIGHT -> "Neon Cinema"
    ThemePreset.CINEMA -> "Cinema Black"
    ThemePreset.OCEAN -> "Ocean Teal"
    ThemePreset.EMBER -> "Ember"
    ThemePreset.SLATE -> "Slate Steel"
}

fun HomeStyle.label(): String = when (this) {
    HomeStyle.SIDEBAR -> "Sidebar menu"
    HomeStyle.TILES -> "Tile dashboard"
}

fun LiveLayout.label(): String = when (this) {
    LiveLayout.CLASSIC -> "Classic (preview + list)"
    LiveLayout.LIST -> "Channel list"
    LiveLayout.GRID -> "Logo grid"
    LiveLayout.THEATER -> "Theater (big preview)"
    LiveLayout.GUIDE -> "Guide-focused"
    LiveLayout.EPG_GRID -> "EPG timeline grid"
}

/**
 * Minimum buffer length per bufferSize: 1.5 s for LOW, 2.5 s for NORMAL, 5 s for LARGE; for each
 * size this is below the matching bufferMaxMs value.
 */
fun AppSettings.bufferMinMs(): Int = when (bufferSize) {
    BufferSize.LOW -> 1_500
    BufferSize.NORMAL -> 2_500
    BufferSize.LARGE -> 5_000
}

/**
 * Maximum buffer length per bufferSize: LOW allows 8 s, NORMAL 30 s and LARGE 60 s, which is twice
 * NORMAL.
 */
fun AppSettings.bufferMaxMs(): Int = when (bufferSize) {
    BufferSize.LOW -> 8_000
    BufferSize.NORMAL -> 30_000
    BufferSize.LARGE -> 60_000
}

/**
 * Clamps startupTimeoutSec to 8..60 before scaling to milliseconds, so the default 20 gives 20000,
 * 3 gives 8000 and 300 gives 60000; the clamp also keeps the multiplication far below Int
 * overflow.
 */
fun AppSettings.playbackTimeoutMs(): Int =
    (startupTimeoutSec.coerceIn(8, 60) * 1000)
