/*
 * Resolves a magnet string through the given PremiumizeApi and returns its result unchanged.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.PremiumizeApi
import com.solrilia.app.data.PremiumizeResult

internal suspend fun resolvePremiumizeResult(api: PremiumizeApi, magnet: String): PremiumizeResult =
    api.resolveMagnet(magnet)
