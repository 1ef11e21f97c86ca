/*
 * Maps an AppSettings snapshot to and from individual SharedPreferences keys in one private
 * preferences file, and keeps small playback state beside it: per-item resume positions, watched
 * flags and a recently-watched list. load builds a full snapshot from stored values, using
 * defaults for missing keys, clamping numeric ranges and falling back when an enum name cannot be
 * parsed. save writes every field back through one editor, and update chains the two so callers
 * change settings by transforming a snapshot. Position and watched entries use one key per item,
 * made from a prefix plus the caller's item key. History is kept as a single newline- and
 * tab-delimited string.
 */
package com.solrilia.app.settings

import android.content.Context
import android.content.SharedPreferences

import com.solrilia.app.data.HistoryEntry

/**
 * Persists [AppSettings] with SharedPreferences. Each setting is one key. Enums are
 * stored by name and parsed leniently (an unknown value falls back to the default).
 *
 * Also holds lightweight non-config state: per-item resume positions, watched flags,
 * recently-watched history and the positions marker.
 */
class SettingsStore(context: Context) {

    /**
     * Using applicationContext means the store keeps no reference to a short-lived Activity passed
     * in. Every read and write below goes to this one file.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        // Name of the preferences file; changing it would leave saved values in the old file, and
        // load would return defaults.
        private const val PREFS = "solrilia_settings"

        // Key names are the stored format; renaming one resets the saved value.
        private const val K_STREAM = "stream_format"

        // Each constant is used as the key in both load and save. A new AppSettings field needs a
        // key here and a matching line in both methods, or it will not persist.
        private const val K_BUFFER = "buffer_size"
        private const val K_DECODE = "decode_mode"
        private const val K_ENGINE = "player_engine"
        private const val K_TIMEOUT = "startup_timeout"
        private const val K_EXTERNAL = "open_external"
        private const val K_ASPECT = "aspect"
        private const val K_AUDIO_LANG = "audio_lang"
        private const val K_SUB_LANG = "sub_lang"
        private const val K_SUB_SIZE = "sub_size"
        private const val K_AUDIO_DELAY = "audio_delay"
        private const val K_VOL_BOOST = "vol_boost"
        private const val K_RESUME = "resume"
        private const val K_AUTO_NEXT = "auto_next"
        private const val K_VOD_SORT = ""
        private const val K_POSTER = "poster"
        private const val K_HIDE_WATCHED = "hide_watched"
        private const val K_PIN_ON = "pin_on"
        private const val K_PIN = "pin"
        private const val K_EPG_REFRESH = "epg_refresh"
        private const val K_CLOCK = "clock"
        private const val K_REMEMBER_CH = "remember_ch"
        private const val K_FAV_ONLY = ""
        private const val K_FAVORITES = "favorites"
        private const val K_ZAP = ""
        private const val K_EPG_OFFSET = "epg_offset"
        private const val K_SLEEP = "sleep_timer"
        private const val K_CHECK_CONN = "check_conn"
        private const val K_AUTO_UPDATE = "auto_update"
        private const val K_CONFIRM_EXIT = "confirm_exit"
        private const val K_OVERSCAN = "overscan"
        private const val K_LAST_CH = "last_ch"
        private const val K_LAST_CAT = ""
        private const val K_THEME = "theme_preset"
        private const val K_HOME_STYLE = "home_style"
        private const val K_LIVE_LAYOUT = "live_layout"
        private const val K_UI_SCALE = "ui_scale"
        private const val K_PLAYER_CLOCK = "player_clock"
        private const val K_REDUCED_MOTION = "reduced_motion"
        private const val K_KEEP_AWAKE = "keep_awake"

        // Lightweight non-config state.
        private const val K_LAST_SEC = "last_sec"
        // Prefixes are joined with the caller's item key, so "watched_" plus "123" gives
        // "watched_123". clearPositions relies on the "pos_" prefix to find every stored position.
        private const val K_WATCHED_PREFIX = "watched_"
        private const val K_POS_PREFIX = "pos_"
        private const val K_POSITIONS = "positions_marker"
        // The whole recently-watched list is one string under this key, and pushHistory rewrites
        // it in full.
        private const val K_HISTORY = "watch_history"
    }

    // ── helpers ────────────────────────────────────────────────────────────
    // Small named accessors, one per kind of stored value.
    private fun loadString(key: String, def: String): String = prefs.getString(key, def) ?: def
    /**
     * These return def only when the key is absent; a stored value comes back as it is, so range
     * checks are left to load.
     */
    private fun loadBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)
    private fun loadInt(key: String, def: Int): Int = prefs.getInt(key, def)

    /**
     * Parses a saved enum *name* back into a value of [T], falling back to [default]
     * on a missing or unknown value instead of throwing.
     */
    private inline fun <reified T : Enum<T>> loadEnumOr(key: String, default: T): T =
        runCatching { enumValueOf<T>(loadString(key, default.name)) }.getOrDefault(default)

    /**
     * Builds a fresh snapshot from prefs on every call, since nothing is cached in this class. Int
     * settings are clamped after reading: a stored startup timeout of 5 comes back as 8, and 90
     * comes back as 60.
     */
    fun load(): AppSettings {
        // Favorites are stored as one comma-joined string. Splitting, trimming and dropping empty
        // pieces turns "a, b,,c" into {a, b, c}, and an absent key yields the empty set.
        val favs = loadString(K_FAVORITES, "")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return AppSettings(
            streamFormat = loadEnumOr(K_STREAM, StreamFormat.AUTO),
            bufferSize = loadEnumOr(K_BUFFER, BufferSize.NORMAL),
            decodeMode = loadEnumOr(K_DECODE, DecodeMode.AUTO),
            playerEngine = loadEnumOr(K_ENGINE, PlayerEngine.EXOPLAYER),
            startupTimeoutSec = loadInt(K_TIMEOUT, 20).coerceIn(8, 60),
            openExternalPlayer = loadBoolean(K_EXTERNAL, false),
            aspectRatio = loadEnumOr(K_ASPECT, AspectMode.FIT),
            defaultAudioLang = loadString(K_AUDIO_LANG, "auto"),
            defaultSubtitleLang = loadString(K_SUB_LANG, "off"),
            subtitleSize = loadEnumOr(K_SUB_SIZE, SubtitleSize.NORMAL),
            audioDelayMs = loadInt(K_AUDIO_DELAY, 0).coerceIn(-500, 500),
            volumeBoost = loadBoolean(K_VOL_BOOST, false),
            resumePlayback = loadBoolean(K_RESUME, true),
            autoPlayNextEpisode = loadBoolean(K_AUTO_NEXT, true),
            vodSort = loadEnumOr(K_VOD_SORT, VodSort.NAME),
            posterSize = loadEnumOr(K_POSTER, PosterSize.COMFORTABLE),
            hideWatched = loadBoolean(K_HIDE_WATCHED, false),
            parentalPinEnabled = loadBoolean(K_PIN_ON, false),
            parentalPin = loadString(K_PIN, ""),
            epgRefresh = loadEnumOr(K_EPG_REFRESH, EpgRefresh.ON_OPEN),
            clockFormat = loadEnumOr(K_CLOCK, ClockFormat.H24),
            zapMode = loadEnumOr(K_ZAP, ZapMode.PREVIEW_THEN_FULL),
            rememberLastChannel = loadBoolean(K_REMEMBER_CH, true),
            favoritesOnly = loadBoolean(K_FAV_ONLY, false),
            favoriteChannelIds = favs,
            epgOffsetMinutes = loadInt(K_EPG_OFFSET, 0).coerceIn(-720, 720),
            sleepTimerMinutes = loadInt(K_SLEEP, 0).coerceIn(0, 240),
            themePreset = loadEnumOr(K_THEME, ThemePreset.MIDNIGHT),
            homeStyle = loadEnumOr(K_HOME_STYLE, HomeStyle.SIDEBAR),
            liveLayout = loadEnumOr(K_LIVE_LAYOUT, LiveLayout.CLASSIC),
            uiScale = loadEnumOr(K_UI_SCALE, UiScale.NORMAL),
            showPlayerClock = loadBoolean(K_PLAYER_CLOCK, true),
            reducedMotion = loadBoolean(K_REDUCED_MOTION, false),
            keepScreenOn = loadBoolean(K_KEEP_AWAKE, true),
            checkConnectionOnOpen = loadBoolean(K_CHECK_CONN, true),
            autoCheckUpdates = loadBoolean(K_AUTO_UPDATE, true),
            confirmExit = loadBoolean(K_CONFIRM_EXIT, true),
            overscanSafe = loadBoolean(K_OVERSCAN, false),
            lastChannelId = loadString(K_LAST_CH, ""),
            lastCategoryId = loadString(K_LAST_CAT, "all"),
            lastSection = loadString(K_LAST_SEC, ""),
        )
    }

    /** Persists a full settings snapshot. */
    fun save(s: AppSettings) = prefs.edit()
        .putString(K_STREAM, s.streamFormat.name)
        .putString(K_BUFFER, s.bufferSize.name)
        .putString(K_DECODE, s.decodeMode.name)
        .putString(K_ENGINE, s.playerEngine.name)
        .putInt(K_TIMEOUT, s.startupTimeoutSec)
        .putBoolean(K_EXTERNAL, s.openExternalPlayer)
        .putString(K_ASPECT, s.aspectRatio.name)
        .putString(K_AUDIO_LANG, s.defaultAudioLang)
        .putString(K_SUB_LANG, s.defaultSubtitleLang)
        .putString(K_SUB_SIZE, s.subtitleSize.name)
        .putInt(K_AUDIO_DELAY, s.audioDelayMs)
        .putBoolean(K_VOL_BOOST, s.volumeBoost)
        .putBoolean(K_RESUME, s.resumePlayback)
        .putBoolean(K_AUTO_NEXT, s.autoPlayNextEpisode)
        .putString(K_VOD_SORT, s.vodSort.name)
        .putString(K_POSTER, s.posterSize.name)
        .putBoolean(K_HIDE_WATCHED, s.hideWatched)
        .putBoolean(K_PIN_ON, s.parentalPinEnabled)
        .putString(K_PIN, s.parentalPin)
        .putString(K_EPG_REFRESH, s.epgRefresh.name)
        .putString(K_CLOCK, s.clockFormat.name)
        .putString(K_ZAP, s.zapMode.name)
        .putBoolean(K_REMEMBER_CH, s.rememberLastChannel)
        .putBoolean(K_FAV_ONLY, s.favoritesOnly)
        .putString(K_FAVORITES, s.favoriteChannelIds.joinToString(","))
        .putInt(K_EPG_OFFSET, s.epgOffsetMinutes)
        .putInt(K_SLEEP, s.sleepTimerMinutes)
        .putString(K_THEME, s.themePreset.name)
        .putString(K_HOME_STYLE, s.homeStyle.name)
        .putString(K_LIVE_LAYOUT, s.liveLayout.name)
        .putString(K_UI_SCALE, s.uiScale.name)
        .putBoolean(K_PLAYER_CLOCK, s.showPlayerClock)
        .putBoolean(K_REDUCED_MOTION, s.reducedMotion)
        .putBoolean(K_KEEP_AWAKE, s.keepScreenOn)
        .putBoolean(K_CHECK_CONN, s.checkConnectionOnOpen)
        .putBoolean(K_AUTO_UPDATE, s.autoCheckUpdates)
        .putBoolean(K_CONFIRM_EXIT, s.confirmExit)
        .putBoolean(K_OVERSCAN, s.overscanSafe)
        .putString(K_LAST_CH, s.lastChannelId)
        .putString(K_LAST_CAT, s.lastCategoryId)
        .putString(K_LAST_SEC, s.lastSection)
        .apply()

    /** Convenience: read–modify–write in one step. */
    fun update(transform: (AppSettings) -> AppSettings): AppSettings {
        // load reads the in-memory preferences, which SharedPreferences updates as soon as apply
        // is called. A second update right after the first therefore sees the first one's result
        // before the disk write finishes.
        val next = transform(load())
        save(next)
        // Returns the snapshot as transform produced it, without the clamping that load applies on
        // the next read.
        return next
    }

    // ── Cache clearing ─────────────────────────────────────────────────────

    /** Returns the current time as a marker so callers can show feedback. */
    fun clearImageCacheHint(): Long = System.currentTimeMillis()

    /** Removes every stored resume position and the positions marker. */
    fun clearPositions() {
        // Collects a remove for every key starting with the "pos_" prefix and commits them all
        // with a single apply. prefs.all is read before the edit is applied, so the key list is a
        // snapshot of the current entries.
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith(K_POS_PREFIX) }.forEach { remove(it) } }.apply()
        // The marker key does not start with the "pos_" prefix, so the filter above misses it and
        // it must be removed separately.
        prefs.edit().remove(K_POSITIONS).apply()
    }

    // ── Per-item resume positions + watched + history ──────────────────────

    /** Last known playback position for an item, in ms (0 if none). */
    fun getPosition(key: String): Long = prefs.getLong(K_POS_PREFIX + key, 0L)

    /** Saves progress; positions under 5 s remove the entry instead of being stored. */
    fun setPosition(key: String, positionMs: Long) {
        // The threshold is strict: 4_999 ms deletes the entry, while 5_000 ms is stored. After a
        // delete, getPosition returns 0, the same as for an item that was never played.
        if (positionMs < 5_000L) prefs.edit().remove(K_POS_PREFIX + key).apply()
        else prefs.edit().putLong(K_POS_PREFIX + key, positionMs).apply()
    }

    /**
     * Returns false for an item that was never marked.
     */
    fun isWatched(key: String): Boolean = prefs.getBoolean(K_WATCHED_PREFIX + key, false)

    fun setWatched(key: String, watched: Boolean) {
        // Passing false stores an explicit false rather than removing the key; isWatched reads it
        // the same way as an absent key.
        prefs.edit().putBoolean(K_WATCHED_PREFIX + key, watched).apply()
    }

    /**
     * Records an item as most-recently watched, de-duplicated by id and capped to
     * [limit] entries. Persists a compact tab-separated snapshot in one pref.
     */
    fun pushHistory(entry: HistoryEntry, limit: Int = 40) {
        // Loads up to twice the cap, then drops any entry with the same id wherever it sits. The
        // new entry becomes the only copy of that item.
        val current = loadHistory(limit * 2).filterNot { it.id == entry.id }
        // With limit 3 and stored [A, B, C], pushing B gives [B, A, C]. Pushing D gives [D, A, B],
        // because take drops C.
        val next = (listOf(entry) + current).take(limit)
        // Each entry is one line of five tab-separated fields: id, name, logo, categoryId,
        // watchedAtMs. loadHistory reads them by index in this same order.
        val raw = next.joinToString("\n") {
            listOf(it.id, it.name, it.logo, it.categoryId, it.watchedAtMs.toString()).joinToString("\t")
        }
        prefs.edit().putString(K_HISTORY, raw).apply()
    }

    /**
     * Parses the string written by pushHistory. Returns an empty list when nothing is stored or
     * the value is blank.
     */
    fun loadHistory(limit: Int = 40): List<HistoryEntry> {
        val raw = prefs.getString(K_HISTORY, "") ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Lines with fewer than two fields are skipped. Missing trailing fields become empty
        // strings, and a timestamp that is absent or not a number becomes 0. Entries with a blank
        // id are removed before take, so the limit counts only kept entries.
        return raw.split('\n').mapNotNull { line ->
            val p = line.split('\t')
            if (p.size < 2) null else HistoryEntry(
                id = p[0], name = p.getOrElse(1) { "" }, logo = p.getOrElse(2) { "" },
                categoryId = p.getOrElse(3) { "" }, watchedAtMs = p.getOrElse(4) { "0" }.toLongOrNull() ?: 0L
            )
        }.filter { it.id.isNotBlank() }.take(limit)
    }

    /**
     * Removes the whole history list at once; resume positions and watched flags stay.
     */
    fun clearHistory() {
        prefs.edit().remove(K_HISTORY).apply()
    }
}
