package com.solrilia.app.data

/**
 * Backdrop slideshow configuration. The slideshow shows only when it is
 * enabled and at least one image is configured.
 */
data class TmdbBackdropState(
    val enabled: Boolean = false,
    val intervalSec: Int = 12,
    val darken: Float = 0.55f,
    val showOnWelcome: Boolean = true,
    val showOnLogin: Boolean = true,
    val showOnHome: Boolean = true,
    val showOnBrowse: Boolean = true,
    val backdrops: List<BackdropItem> = emptyList(),
) {
    /** True when there is anything to actually render. */
    val active: Boolean
        get() = enabled && backdrops.isNotEmpty()

    /**
     * The image set for a screen, or empty when that screen is toggled off.
     */
    fun itemsFor(show: Boolean): List<BackdropItem> =
        if (active && show) backdrops else emptyList()
}
