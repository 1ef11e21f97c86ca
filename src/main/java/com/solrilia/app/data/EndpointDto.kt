/*
 * Endpoint settings parsed from JSON by Moshi; a missing key takes the field's default, while an
 * explicit JSON null stays null, so readers must handle both.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EndpointDto(
  val id: String? = "",
  val type: String? = "xtream",
  val primaryUrl: String? = "",
  val m3uUrl: String? = "",
  val dns: String? = "",
  val port: String? = "",
  val useHttps: Boolean? = true,
  val epgUrl: String? = "",
  val lockServer: Boolean? = true,
  val allowUserServerOverride: Boolean? = false,
  val loginMode: String? = "username_password",
  val displayName: String? = "Main portal"
)
