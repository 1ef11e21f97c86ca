/*
 * Holds a pairing code with its token, URL and expiry value.
 */
package com.solrilia.app.data

data class PairingSession(
    val code: String,
    val pairToken: String,
    val pairUrl: String,
    val expiresIn: Int
)
