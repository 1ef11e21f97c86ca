package com.solrilia.app.settings

// How large poster cards are in VOD / Series grids.
enum class PosterSize { COMPACT, COMFORTABLE }
