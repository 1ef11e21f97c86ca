/*
 * Holds the panel's player settings parsed from JSON; each field is nullable and stays null when
 * its key is absent.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's JSON adapter.
 */
@JsonClass(generateAdapter = true)
data class PanelPlayerDto(
    val allowExternalPlayer: Boolean?  = null,
    val pip: Boolean?                  = null,
    val bufferSeconds: Int?            = null,
    val epgOffsetMinutes: Int?         = null,
    val defaultUserAgent: String?      = null,
    val connectionTimeoutSec: Int?     = null,
    val preferHardwareDecoder: Boolean? = null,
)
