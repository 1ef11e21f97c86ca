package com.solrilia.app.data

data class EpgProgramme(
    val title: String,
    val description: String = "",
    val startMs: Long = 0L,
    val endMs: Long = 0L
) {
    /** Start and end clock times joined by an en dash; non-positive times are left out. */
    val timeRange: String get() {
        if (startMs <= 0L && endMs <= 0L) return ""
        // If only one time is positive, that single clock time is returned with no dash.
        val parts = listOf(
            if (startMs > 0L) formatClock(startMs) else null,
            if (endMs > 0L) formatClock(endMs) else null
        ).filterNotNull()
        return parts.joinToString("\u2013")
    }
}
