/*
 * Channel details; fields other than id and name default to empty, zero or false.
 */
package com.solrilia.app.data

data class Channel(
  val id: String,
  val name: String,
  val logo: String = "",
  val categoryId: String = "",
  val epgChannelId: String = "",
  val streamUrl: String = "",
  val num: Int = 0,
  val tvArchive: Boolean = false,
  val tvArchiveDuration: Int = 0
)
