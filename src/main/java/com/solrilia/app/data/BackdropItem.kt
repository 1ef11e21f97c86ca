/*
 * Pairs a backdrop image URL with a title that defaults to empty.
 */
package com.solrilia.app.data

data class BackdropItem(val url: String, val title: String = "")
