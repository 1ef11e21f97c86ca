package com.solrilia.app.data

/** Player/integration defaults the panel pushes. */
data class PanelPlayerDefaults(
    val allowExternalPlayer: Boolean = true,
    val pip: Boolean = true,
    val bufferSeconds: Int = 3,
    val epgOffsetMinutes: Int = 0,
    val defaultUserAgent: String = "",
    val connectionTimeoutSec: Int = 12,
    val preferHardwareDecoder: Boolean = true,
)
