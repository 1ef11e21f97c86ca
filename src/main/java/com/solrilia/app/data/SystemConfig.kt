package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * Server-provided system configuration. Every field is nullable and has a
 * default value.
 */
@JsonClass(generateAdapter = true)
data class SystemConfig(
    val maintenance: Boolean? = false,
    val maintenanceMessage: String? = "",
    val minAppVersion: String? = "1.0.0",
    val latestAppVersion: String? = "1.0.0",
    val forceUpdate: Boolean? = false,
    val updateUrlAndroid: String? = "",
    val updateUrlIos: String? = "",
    val apiMessage: String? = "",
)
