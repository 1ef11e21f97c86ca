/*
 * Six live TV layouts; AppSettings defaults to CLASSIC and labels each one.
 */
package com.solrilia.app.settings

enum class LiveLayout { CLASSIC, LIST, GRID, THEATER, GUIDE, EPG_GRID }
