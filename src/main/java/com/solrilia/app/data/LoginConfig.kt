/*
 * Login screen texts and options, parsed from JSON by a Moshi-generated adapter, with defaults for
 * absent fields.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginConfig(
    val title: String? = "Welcome back",
    val subtitle: String? = "Sign in to start watching",
    val backgroundUrl: String? = "",
    val showRememberMe: Boolean? = true,
    val footerText: String? = ""
)
