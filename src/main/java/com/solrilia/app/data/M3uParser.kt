/*
 * Turns M3U playlist text into a CatalogBundle of live channels and VOD items. Lines are read in
 * order: an #EXTINF line stores the entry's metadata in running variables, and the next URL line
 * consumes it, becomes a VodItem or a Channel by a URL test, then resets it. builtInGetPhpUrl
 * builds a get.php playlist address from a base URL and credentials.
 */
package com.solrilia.app.data

object M3uParser {

    fun parse(content: String): CatalogBundle {
        val live = mutableListOf<Channel>()
        val vod = mutableListOf<VodItem>()
        val categories = linkedMapOf<String, Category>()
        // Metadata from the latest #EXTINF line, held until the next URL line uses it.
        var name = "Channel"
        var logo = ""
        var group = "All"
        var tvgId = ""
        // Counts URL lines, so ids run 1, 2, 3 across live and VOD entries together.
        var idx = 0
        var epgUrl = ""

        for (line in content.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            when {
                trimmed.startsWith("", ignoreCase = true) -> {
                    epgUrl = Regex("", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1).orEmpty()
                    if (epgUrl.isBlank()) epgUrl = Regex("", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1).orEmpty()
                    if (epgUrl.isBlank()) epgUrl = Regex("", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1).orEmpty()
                }
                trimmed.startsWith("#EXTINF", ignoreCase = true) -> {
                    logo = Regex("", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1) ?: ""
                    // A missing or blank group-title falls back to All, so every entry has a
                    // category key.
                    group = Regex("""group-title="([^"]*)"""", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1)
                        ?.takeIf { it.isNotBlank() } ?: "All"
                    tvgId = Regex("", RegexOption.IGNORE_CASE)
                        .find(trimmed)?.groupValues?.getOrNull(1) ?: ""
                    // The title is the text after the last comma, e.g. ",Evening News" gives
                    // Evening News; blank gives Channel.
                    name = trimmed.substringAfterLast(',').trim().ifBlank { "Channel" }
                    // Registers each group once, in first-seen order, whether the following URL is
                    // live or VOD.
                    categories.getOrPut(group) { Category(group, group) }
                }
                // Must stay below the #EXTINF branch, since when runs only the first matching
                // branch; other # lines are ignored.
                trimmed.startsWith("#") -> Unit
                else -> {
                    idx++
                    val url = trimmed
                    // && binds tighter than ||, so a URL is VOD with a /movie/ path, or with movie
                    // in it plus an ending such as .mkv or .avi, or when the pattern matches; e.g.
                    // .../movie/12.ts is VOD.
                    val looksVod = url.lowercase().let { u ->
                        u.contains("/movie/") ||
                            u.contains("movie") && (u.endsWith("") || u.endsWith(".mkv") || u.endsWith(".avi")) ||
                            Regex("").containsMatchIn(u)
                    }
                    if (looksVod) {
                        vod += VodItem(
                            id = "$idx",
                            title = name,
                            categoryId = group,
                            poster = logo,
                            streamUrl = url
                        )
                    } else {
                        live += Channel(
                            id = "$idx",
                            name = name,
                            logo = logo,
                            categoryId = group,
                            epgChannelId = tvgId,
                            streamUrl = url,
                            num = idx
                        )
                    }
                    // Reset so a URL with no #EXTINF before it gets defaults, not the previous
                    // entry's metadata.
                    name = "Channel"
                    logo = ""
                    group = "All"
                    tvgId = ""
                }
            }
        }

        // Live categories hold every #EXTINF group, VOD groups included; with no #EXTINF lines one
        // fallback is used.
        val catList = if (categories.isEmpty()) listOf(Category("all", "All channels")) else categories.values.toList()
        val vodCats = vod.map { it.categoryId }.distinct()
            .map { Category(it, it.ifBlank { "Movies" }) }
            .ifEmpty { listOf(Category("all", "All movies")) }

        return CatalogBundle(
            liveCategories = catList,
            liveChannels = live,
            vodCategories = vodCats,
            vodItems = vod,
            emptyList(),
            emptyList(),
            epgUrl = epgUrl
        )
    }

    /**
     * The base is normalized first, so a scheme-less host or a trailing player_api.php still
     * yields a usable get.php address.
     */
    fun builtInGetPhpUrl(baseUrl: String, username: String, password: String): String {
        val base = normalizeBaseUrl(baseUrl)
        return "$base/get.php?username=${enc(username)}&password=${enc(password)}&type=m3u_plus&output=ts"
    }
}
