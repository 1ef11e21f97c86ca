package com.solrilia.app.data

/** Client defaults provided by the panel. */
data class PanelClientDefaults(
    val showEpgInList: Boolean = true,
    val showChannelLogos: Boolean = true,
    val historyDays: Int = 7,
    val sleepTimerPresetsMin: List<Int> = listOf(15, 30, 45, 60, 90, 120),
    val catchupDaysDefault: Int = 7
)
