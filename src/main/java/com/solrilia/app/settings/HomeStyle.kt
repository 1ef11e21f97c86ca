/*
 * Two home screen styles; AppSettings defaults to SIDEBAR and labels both.
 */
package com.solrilia.app.settings

enum class HomeStyle { SIDEBAR, TILES }
