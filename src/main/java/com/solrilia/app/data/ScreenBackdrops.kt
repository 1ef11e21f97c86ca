/*
 * The config counts as active only when items is non-empty; darken defaults to 0.55.
 */
package com.solrilia.app.data

/** Backdrops-screen config and items. */
data class ScreenBackdrops(
    val items: List<BackdropItem> = emptyList(),
    val intervalSec: Int = 12,
    val darken: Float = 0.55f,
) {
    val active: Boolean get() = items.isNotEmpty()
}
