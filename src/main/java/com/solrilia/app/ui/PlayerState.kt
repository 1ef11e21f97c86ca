/*
 * Bundles a play request, an optional fallback request and the options for one playback.
 */
package com.solrilia.app.ui

import com.solrilia.app.data.PlayRequest
import com.solrilia.app.settings.PlayerOptions

data class PlayerState(
    val request: PlayRequest,
    val fallback: PlayRequest? = null,
    val options: PlayerOptions = PlayerOptions()
)
