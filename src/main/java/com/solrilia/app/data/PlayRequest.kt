package com.solrilia.app.data

/**
 * [contentId] defaults to "" for callers that have no stable ID.
 */
data class PlayRequest(
    val title: String,
    val url: String,
    val userAgent: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val contentId: String = "",
)
