/*
 * Bundles what one playback session needs: buffer bounds, network timeouts, decode and aspect
 * modes, screen and clock display, volume boost, start position, track language preferences and a
 * content id. The companion factory fills these from AppSettings plus two per-call values.
 */
package com.solrilia.app.settings

/**
 * Every field has a default, so PlayerOptions() builds a usable instance without any settings
 * object.
 */
data class PlayerOptions(
    val bufferMinMs: Int = 2500,
    val bufferMaxMs: Int = 30_000,
    val connectTimeoutMs: Int = 15_000,
    val readTimeoutMs: Int = 20_000,
    val decodeMode: DecodeMode = DecodeMode.AUTO,
    val aspectRatio: AspectMode = AspectMode.FIT,
    val keepScreenOn: Boolean = true,
    val showClock: Boolean = true,
    val clockFormat: ClockFormat = ClockFormat.H24,
    val volumeBoost: Boolean = false,
    val startPositionMs: Long = 0L,
    val preferredAudioLang: String = "auto",
    val preferredSubtitleLang: String = "off",
    val contentId: String = "",
) {
    companion object {
        /**
         * Only startPositionMs and contentId come from the caller. For example, a playback timeout
         * of 45000 gives a connect timeout of 30000 and a read timeout of 45000, while 20000 gives
         * 20000 for both.
         */
        fun from(settings: AppSettings, startPositionMs: Long = 0L, contentId: String = ""): PlayerOptions =
            PlayerOptions(
                bufferMinMs = settings.bufferMinMs(),
                bufferMaxMs = settings.bufferMaxMs(),
                // Connect timeout follows the playback timeout but is capped at 30 s.
                connectTimeoutMs = settings.playbackTimeoutMs().coerceAtMost(30_000),
                readTimeoutMs = settings.playbackTimeoutMs(),
                decodeMode = settings.decodeMode,
                aspectRatio = settings.aspectRatio,
                keepScreenOn = settings.keepScreenOn,
                showClock = settings.showPlayerClock,
                clockFormat = settings.clockFormat,
                volumeBoost = settings.volumeBoost,
                startPositionMs = startPositionMs,
                preferredAudioLang = settings.defaultAudioLang,
                preferredSubtitleLang = settings.defaultSubtitleLang,
                contentId = contentId,
            )
    }
}
