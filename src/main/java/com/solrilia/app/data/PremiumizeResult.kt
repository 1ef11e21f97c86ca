/*
 * Carries a Premiumize transfer's state; a default instance reads as downloading with no stream.
 */
package com.solrilia.app.data

data class PremiumizeResult(
    val status: String = "downloading",
    val streamUrl: String = "",
    val transferId: String = "",
    val name: String = "",
    val fileName: String = "",
    val fileSize: Long = 0L,
    val downloadState: String = "",
    val progress: Double = 0.0,
    val message: String = "",
) {
    /**
     * Requires both conditions, so a ready status with a blank URL still counts as not ready.
     */
    val isReady: Boolean
        get() = status == "ready" && streamUrl.isNotBlank()

    /**
     * Falls back from fileName to name, then to a fixed label.
     */
    val displayName: String
        get() = fileName.ifBlank { name }.ifBlank { "Premiumize stream" }
}
