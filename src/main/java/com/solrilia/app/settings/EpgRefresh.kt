/*
 * EPG refresh schedules; AppSettings defaults to ON_OPEN and supplies display labels.
 */
package com.solrilia.app.settings

enum class EpgRefresh { ON_OPEN, HOURLY, EVERY_3H }
