package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/**
 * JSON DTO for a service configuration; maps to [ServiceEndpoint].
 */
@JsonClass(generateAdapter = true)
data class ServiceConfigDto(
    val providerType: String? = "xtream",
    val dns: String? = "",
    val baseUrl: String? = "",
    val port: String? = "",
    val useHttps: Boolean? = true,
    val m3uUrl: String? = "",
    val epgUrl: String? = "",
    val lockServer: Boolean? = true,
    val allowUserServerOverride: Boolean? = false,
    val loginMode: String? = "username_password",
    val displayName: String? = "Main portal",
)
