/*
 * Names the kinds of provider source.
 */
package com.solrilia.app.data

enum class ProviderType {
    XTREAM,
    M3U,
    STALKER,
    CUSTOM,
    NATIVE;

    companion object {
        /**
         * Matching ignores case, so "M3U" gives M3U; null or any unknown text falls back to
         * XTREAM.
         */
        fun from(raw: String?): ProviderType = when (raw?.lowercase()) {
            "m3u" -> M3U
            "stalker" -> STALKER
            "custom" -> CUSTOM
            "native" -> NATIVE
            else -> XTREAM
        }
    }
}
