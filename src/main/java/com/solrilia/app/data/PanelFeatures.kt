package com.solrilia.app.data

/**
 * Per-panel feature flags.
 */
data class PanelFeatures(
    /** Live TV playlist. */
    val live: Boolean = true,
    /** VOD / Movies catalog. */
    val vod: Boolean = true,
    /** Series catalog. */
    val series: Boolean = true,
    /** Favourites. */
    val favorites: Boolean = true,
    /** Global search. */
    val search: Boolean = true,
    /** XMLTV EPG. */
    val epg: Boolean = true,
    /** Parental controls. */
    val parentalControl: Boolean = true,
    /** Continue-watching. */
    val continueWatching: Boolean = true,
    /** Multiple audio tracks. */
    val multiAudio: Boolean = true,
    /** Catch-up / TV archive. */
    val catchup: Boolean = true,
    /** DVR-style recordings. */
    val recordings: Boolean = false,
    /** Watch history. */
    val history: Boolean = true,
    /** Sleep timer. */
    val sleepTimer: Boolean = true,
    /** Multi-view player. */
    val multiView: Boolean = false,
    /** Offline content download. */
    val offlineDownloads: Boolean = false,
    /** Profile picker. */
    val profilePicker: Boolean = false,
    /** "Open in external player". */
    val externalPlayer: Boolean = true,
) {
    companion object {
        /**
         * Builds the flags from a raw key/value map.
         *
         * A null or empty map yields all defaults. Missing keys take
         * their default; unknown keys are ignored.
         */
        fun fromMap(raw: Map<String, Boolean>?): PanelFeatures {
            // A null or empty map gives the same result as the fallbacks below would.
            if (raw.isNullOrEmpty()) return PanelFeatures()
            // Each fallback literal repeats the constructor default, so changing a default in only
            // one place makes an empty map and a partial map give different flags. Keys must match
            // the property names exactly, case included; any other spelling counts as missing. For
            // example, mapOf("recordings" to true) gives recordings = true and every other flag
            // its default.
            return PanelFeatures(
                live = raw["live"] ?: true,
                vod = raw["vod"] ?: true,
                series = raw["series"] ?: true,
                favorites = raw["favorites"] ?: true,
                search = raw["search"] ?: true,
                epg = raw["epg"] ?: true,
                parentalControl = raw["parentalControl"] ?: true,
                continueWatching = raw["continueWatching"] ?: true,
                multiAudio = raw["multiAudio"] ?: true,
                catchup = raw["catchup"] ?: true,
                recordings = raw["recordings"] ?: false,
                history = raw["history"] ?: true,
                sleepTimer = raw["sleepTimer"] ?: true,
                multiView = raw["multiView"] ?: false,
                offlineDownloads = raw["offlineDownloads"] ?: false,
                profilePicker = raw["profilePicker"] ?: false,
                externalPlayer = raw["externalPlayer"] ?: true,
            )
        }
    }
}

/** Which image set a screen should show, combining custom + TMDB backdrops. */
fun resolveScreenBackdrops(
    custom: CustomBackgroundState,
    tmdb: TmdbBackdropState,
    screen: BackdropScreen,
): ScreenBackdrops {
    // With no else branch, a new BackdropScreen case fails to compile until it is mapped here and
    // in the TMDB block below.
    val customShow = when (screen) {
        BackdropScreen.Welcome -> custom.showOnWelcome
        BackdropScreen.Login -> custom.showOnLogin
        BackdropScreen.Home -> custom.showOnHome
        BackdropScreen.Browse -> custom.showOnBrowse
    }
    val tmdbShow = when (screen) {
        BackdropScreen.Welcome -> tmdb.showOnWelcome
        BackdropScreen.Login -> tmdb.showOnLogin
        BackdropScreen.Home -> tmdb.showOnHome
        BackdropScreen.Browse -> tmdb.showOnBrowse
    }
    // Interval and darken follow the custom settings whenever any custom item shows, even with
    // TMDB items appended; otherwise TMDB's apply.
    val customItems = custom.itemsFor(customShow)
    val tmdbItems = tmdb.itemsFor(tmdbShow)
    // Custom images lead; TMDB backgrounds follow (per-screen toggles respected).
    return ScreenBackdrops(
        items = customItems + tmdbItems,
        intervalSec = if (customItems.isNotEmpty()) custom.intervalSec else tmdb.intervalSec,
        darken = if (customItems.isNotEmpty()) custom.darken else tmdb.darken,
    )
}
