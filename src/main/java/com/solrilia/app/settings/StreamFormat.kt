package com.solrilia.app.settings

// Container format requested when a channel is played.
enum class StreamFormat { AUTO, HLS, TS }
