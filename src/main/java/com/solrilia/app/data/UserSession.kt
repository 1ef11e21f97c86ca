/*
 * Holds one provider login with its base URL and credentials; the M3U, display name and guide URL
 * fields default to empty.
 */
package com.solrilia.app.data

data class UserSession(
    val provider: ProviderType,
    val baseUrl: String,
    val username: String,
    val password: String,
    val m3uUrl: String = "",
    val displayName: String = "",
    val epgUrl: String = ""            // optional external guide URL
)
