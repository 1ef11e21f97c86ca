package com.solrilia.app.settings

// Order of VOD grid.
enum class VodSort { NAME, DATE, RATING }
