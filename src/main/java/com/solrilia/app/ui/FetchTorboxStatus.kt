package com.solrilia.app.ui

import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxResult

/**
 * Sends the same pick (season, episode, file), device and title as the magnet resolve request.
 */
internal suspend fun fetchTorboxStatus(api: TorboxApi, torrentId: Long, model: AppViewModel): TorboxResult =
    api.pollStatus(
        torrentId = torrentId,
        season = model.torboxPickSeason,
        episode = model.torboxPickEpisode,
        fileIdx = model.torboxPickFileIdx,
        deviceId = model.deviceKey(),
        deviceName = model.deviceLabel(),
        title = model.torboxWatchTitle,
    )
