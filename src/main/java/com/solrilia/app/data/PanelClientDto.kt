/*
 * Panel client settings parsed by Moshi; every field is nullable, so absent JSON keys become null.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PanelClientDto(
    val showEpgInList: Boolean? = null,
    val showChannelLogos: Boolean? = null,
    val historyDays: Int? = null,
    val sleepTimerPresetsMin: List<Int>? = null,
    val catchupDaysDefault: Int? = null
)
