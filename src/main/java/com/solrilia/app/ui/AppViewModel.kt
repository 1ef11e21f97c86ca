package com.solrilia.app.ui

import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.ui.screens.AppSection

/** Builds the navigation sections from the panel's features; Settings is always last. */
fun defaultNavSections(
    f: PanelFeatures,
    homeStyle: HomeStyle = HomeStyle.SIDEBAR,
    torboxEnabled: Boolean = false,
    premiumizeEnabled: Boolean = false
): List<AppSection> = buildList {
    // Sections appear in the order they are added here; Home is included only for the tiles style.
    if (homeStyle == HomeStyle.TILES) add(AppSection.Home)
    if (f.search) add(AppSection.Search)
    if (f.live) add(AppSection.TV)
    if (f.vod) add(AppSection.Movies)
    if (f.series) add(AppSection.Shows)
    if (f.history) add(AppSection.History)
    if (f.catchup) add(AppSection.Catchup)
    if (f.recordings) add(AppSection.Recordings)
    if (f.favorites) add(AppSection.MyList)
    if (premiumizeEnabled) add(AppSection.Premiumize)
    // Added unconditionally, so the list is never empty even when every feature flag is off.
    add(AppSection.Settings)
}
