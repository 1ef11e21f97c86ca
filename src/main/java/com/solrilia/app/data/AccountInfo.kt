/*
 * Holds account details as plain strings, each defaulting to empty.
 */
package com.solrilia.app.data

data class AccountInfo(
    val username: String = "",
    val status: String = "",
    val expDate: String = "",
    val activeCons: String = "",
    val maxConnections: String = "",
    val message: String = "",
)
