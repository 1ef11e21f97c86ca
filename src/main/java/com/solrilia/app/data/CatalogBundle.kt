/*
 * Bundles live, video-on-demand and series categories and items with optional account details and
 * an EPG address. Every field has a default, so an empty bundle needs no arguments.
 */
package com.solrilia.app.data

data class CatalogBundle(
    val liveCategories: List<Category> = emptyList(),
    val liveChannels: List<Channel> = emptyList(),
    val vodCategories: List<Category> = emptyList(),
    val vodItems: List<VodItem> = emptyList(),
    val seriesCategories: List<Category> = emptyList(),
    val seriesItems: List<SeriesItem> = emptyList(),
    val account: AccountInfo? = null,
    val epgUrl: String = "",
)
