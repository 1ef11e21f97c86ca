package com.solrilia.app.data

/** Fills channels still missing a current programme from the XMLTV guide and reports the new entries via [onChunk]. */
internal suspend fun XtreamApi.loadEpgChunks(
    targets: List<Channel>,
    result: MutableMap<String, EpgNowNext>,
    onChunk: suspend (Map<String, EpgNowNext>) -> Unit,
) {
    val xmltv = ensureXmltvIndex()
    if (xmltv.isNotEmpty) {
        val buffer = mutableMapOf<String, EpgNowNext>()
        for (ch in targets) {
            // Channels that already have a current programme are skipped, so existing entries are
            // never overwritten.
            if (result[ch.id]?.now != null) continue
            val filled = fromXmltv(ch.id, ch.epgChannelId, ch.name, xmltv) ?: continue
            // Guide matches without a current programme are dropped.
            if (filled.now != null) {
                buffer[ch.id] = filled
                result[ch.id] = filled
            }
        }
        // onChunk runs at most once, with only the newly filled channels.
        if (buffer.isNotEmpty()) onChunk(buffer)
    }
}
