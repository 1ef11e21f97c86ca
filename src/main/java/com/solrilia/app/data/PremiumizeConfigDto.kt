/*
 * Carries the panel's Premiumize enabled flag, null when the JSON omits it.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PremiumizeConfigDto(
    val enabled: Boolean? = null,
)
