package com.solrilia.app.data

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
