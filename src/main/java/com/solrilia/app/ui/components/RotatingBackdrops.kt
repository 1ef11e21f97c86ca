/*
 * Shows a slideshow of backdrop images behind other content, cross-fading from one URL to the next
 * on a timer. A coroutine bound to the composition advances a remembered index. Crossfade animates
 * whenever the URL at that index changes, and a black layer drawn last dims whatever image is
 * showing.
 */
package com.solrilia.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.solrilia.app.data.BackdropItem
import kotlinx.coroutines.delay

/**
 * Full-bleed backdrop images shown one after another, advancing every [intervalSec] seconds (a
 * single item just stays), under a black overlay of opacity [darken] that keeps text readable.
 */
@Composable
fun RotatingBackdrops(
    items: List<BackdropItem>,
    intervalSec: Int,
    darken: Float,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Keyed on items, so a new list starts again at its first image and an index from a longer
    // list cannot outrun a shorter one.
    var index by remember(items) { mutableIntStateOf(0) }
    LaunchedEffect(items, intervalSec) {
        // With zero or one item there is nothing to rotate, so no timer runs at all.
        if (items.size < 2) return@LaunchedEffect
        while (true) {
            // Non-positive intervals are raised to one second, so an interval of 0 waits 1000 ms
            // instead of looping without pause.
            delay(intervalSec.coerceAtLeast(1) * 1_000L)
            // Wraps around: with 3 items the index goes 0, 1, 2, 0 and so on.
            index = (index + 1) % items.size
        }
    }
    Box(modifier = modifier) {
        Crossfade(
            targetState = items.getOrNull(index)?.url,
            modifier = Modifier.fillMaxSize(),
            label = "backdrop",
        ) { url ->
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Drawn after the images so it sits on top of them; a darken of 1.4 is clamped to fully
        // black and -0.2 to fully clear.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = darken.coerceIn(0f, 1f))),
        )
    }
}
