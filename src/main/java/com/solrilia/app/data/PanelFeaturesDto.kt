/*
 * Holds the panel's feature flags, read through the adapter that Moshi generates, as nullable
 * booleans so that a missing flag can be told apart from an explicit false. toFeatures turns them
 * into a non-null PanelFeatures.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * Panel-controlled feature gate. Any field omitted/null means "use the app default".
 */
@JsonClass(generateAdapter = true)
data class PanelFeaturesDto(
    val live: Boolean? = null,
    val vod: Boolean? = null,
    val series: Boolean? = null,
    val favorites: Boolean? = null,
    val search: Boolean? = null,
    val epg: Boolean? = null,
    val parentalControl: Boolean? = null,
    val continueWatching: Boolean? = null,
    val multiAudio: Boolean? = null,
    val catchup: Boolean? = null,
    val recordings: Boolean? = null,
    val history: Boolean? = null,
    val sleepTimer: Boolean? = null,
    val multiView: Boolean? = null,
    val offlineDownloads: Boolean? = null,
    val profilePicker: Boolean? = null,
    val externalPlayer: Boolean? = null,
) {
    /**
     * Defaults differ by flag: recordings, multiView, offlineDownloads and profilePicker fall back
     * to off, and every other flag falls back to on. Only null falls back, so an explicit false is
     * kept. For example, a payload of only {"recordings": true} enables recordings and all
     * default-on flags, while multiView stays off.
     */
    fun toFeatures() = PanelFeatures(
        live = live ?: true,
        vod = vod ?: true,
        series = series ?: true,
        favorites = favorites ?: true,
        search = search ?: true,
        epg = epg ?: true,
        parentalControl = parentalControl ?: true,
        continueWatching = continueWatching ?: true,
        multiAudio = multiAudio ?: true,
        catchup = catchup ?: true,
        recordings = recordings ?: false,
        history = history ?: true,
        sleepTimer = sleepTimer ?: true,
        multiView = multiView ?: false,
        offlineDownloads = offlineDownloads ?: false,
        profilePicker = profilePicker ?: false,
        externalPlayer = externalPlayer ?: true,
    )
}
