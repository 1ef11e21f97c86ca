/*
 * Player engine choices; AppSettings defaults to EXOPLAYER and labels each one.
 */
package com.solrilia.app.settings

enum class PlayerEngine { EXOPLAYER, EXO_FFMPEG, VLC }
