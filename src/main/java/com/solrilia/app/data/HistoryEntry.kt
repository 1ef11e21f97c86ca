/*
 * Immutable record of an item's id, name, logo and category; watchedAtMs defaults to the system
 * clock reading when each instance is constructed.
 */
package com.solrilia.app.data

data class HistoryEntry(
    val id: String,
    val name: String,
    val logo: String = "",
    val categoryId: String = "",
    val watchedAtMs: Long = System.currentTimeMillis()
)
