/*
 * Support contact details parsed by Moshi; each field is nullable and defaults to empty.
 */
package com.solrilia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupportConfig(
    val email: String? = "",
    val whatsapp: String? = "",
    val helpText: String? = "",
)
