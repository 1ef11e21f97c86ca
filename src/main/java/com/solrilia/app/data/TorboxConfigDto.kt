package com.solrilia.app.data

import com.squareup.moshi.JsonClass

/** TorBox capability flags. */
@JsonClass(generateAdapter = true)
data class TorboxConfigDto(
    val enabled: Boolean? = null,
    val search: Boolean? = null,
)
