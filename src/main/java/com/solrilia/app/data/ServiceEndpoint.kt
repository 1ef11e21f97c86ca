/*
 * Holds one configured service's connection and login settings as non-null values with defaults,
 * and maps its provider kind to a short label for display.
 */
package com.solrilia.app.data

data class ServiceEndpoint(
    val id: String = "",
    val type: ProviderType = ProviderType.XTREAM,
    val primaryUrl: String = "",
    val dns: String = "",
    val port: String = "",
    val useHttps: Boolean = true,
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val lockServer: Boolean = true,
    val allowUserServerOverride: Boolean = false,
    val loginMode: String = "username_password",
    val displayName: String = "Main portal",
) {
    /**
     * There is no else branch, so each new ProviderType value needs its own label here before this
     * compiles.
     */
    fun providerLabel(): String = when (type) {
        ProviderType.NATIVE -> "This panel"
        ProviderType.XTREAM -> "Xtream"
        ProviderType.M3U -> "M3U"
        ProviderType.STALKER -> "Stalker"
        ProviderType.CUSTOM -> "Custom"
    }
}
