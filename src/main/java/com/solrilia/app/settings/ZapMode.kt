package com.solrilia.app.settings

// What happens when a channel is picked from a channel list or grid. PREVIEW_THEN_FULL:
// first press previews, second goes full screen. FULLSCREEN: single
// tap goes straight to full screen.
enum class ZapMode { PREVIEW_THEN_FULL, FULLSCREEN }
