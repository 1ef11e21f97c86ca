package com.solrilia.app.data

/** One TorBox search hit. */
data class TorboxHit(
    val title: String,
    val magnet: String = "",
    val hash: String = "",
    val size: Long = 0,
    val cached: Boolean = false,
    val resolution: String = "",
    val seeders: Int = 0,
    val tracker: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val fileIdx: Int = -1,
) {
    /** The token used to play this hit: the magnet, or the hash when the magnet is blank. */
    val playToken: String
        get() = magnet.ifBlank { hash }

    /** Metadata line: ready state, resolution, size and seeders, joined by dots. */
    val subtitle: String
        get() = listOfNotNull(
            "Ready".takeIf { cached },
            resolution.ifBlank { null },
            formatFileSize(size).takeIf { size > 0 },
            "$seeders seeds".takeIf { seeders > 0 },
        ).joinToString(" · ")
}
