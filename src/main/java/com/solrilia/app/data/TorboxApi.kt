package com.solrilia.app.data

/**
 * Human-readable byte size (e.g. "1.2 GB"). Returns an empty string for a
 * non-positive size.
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0) return ""
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // Stops at TB so larger sizes stay in TB; e.g. 1536 bytes gives "1.5 KB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return "%.1f %s".format(value, units[unit])
}
