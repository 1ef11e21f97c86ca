/*
 * Resolves a magnet through TorboxApi for the given season, episode and file index, attaching the
 * model's device key, device label and watch title.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.TorboxApi
import com.solrilia.app.data.TorboxResult

internal suspend fun resolveTorboxMagnetResult(
    api: TorboxApi,
    magnet: String,
    season: Int,
    episode: Int,
    fileIndex: Int,
    model: AppViewModel,
): TorboxResult = api.resolveMagnet(
    magnet = magnet,
    season = season,
    episode = episode,
    fileIdx = fileIndex,
    deviceId = model.deviceKey(),
    deviceName = model.deviceLabel(),
    title = model.torboxWatchTitle,
)
