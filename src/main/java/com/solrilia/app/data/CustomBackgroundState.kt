package com.solrilia.app.data

/** Settings for custom backdrop images and the screens they appear on. */
data class CustomBackgroundState(
  val enabled: Boolean = false,
  val rotate: Boolean = true,
  val intervalSec: Int = 12,
  val darken: Float = 0.55f,
  val showOnWelcome: Boolean = true,
  val showOnLogin: Boolean = true,
  val showOnHome: Boolean = true,
  val showOnBrowse: Boolean = false,
  val images: List<BackdropItem> = emptyList()
) {
  /** Backdrop items for the current screen; only the first one when rotation is off, empty when not shown. */
  fun itemsFor(show: Boolean): List<BackdropItem> {
    // Disabled, hidden on this screen or no images all yield empty; this check keeps first() below
    // from throwing.
    if (!enabled || !show || images.isEmpty()) return emptyList()
    return if (rotate) images else listOf(images.first())
  }
}
