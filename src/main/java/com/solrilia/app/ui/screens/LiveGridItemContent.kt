/*
 * Renders one card of the live grid for the channel at idx, highlighted when its id matches the
 * selected channel's id. Taps on the card and on the star go to the two callbacks, so the caller
 * owns selection and favourite state. The card itself only reads favoriteIds and the EPG map,
 * which is keyed by channel id.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgNowNext
import com.solrilia.app.ui.theme.SfTheme

/**
 * Contenuto di una card della griglia live: logo o numero, stella preferito, nome e programma in onda.
 */
@Composable
fun LazyGridItemScope.LiveGridItemContent(
    idx: Int,
    items: List<Channel>,
    selected: Channel?,
    epgByChannelId: Map<String, EpgNowNext>,
    t: SfTheme,
    onChannelClick: (Channel) -> Unit,
    favoriteIds: Set<String>,
    onToggleFavorite: (Channel) -> Unit,
) {
    // idx must be a valid index into items, or this throws.
    val ch = items[idx]
    // Selection is matched by id, so a null selection highlights no card.
    val on = selected?.id == ch.id
    val now = epgByChannelId[ch.id]?.now
    // Remembering the lambda per callback and channel gives clickable the same instance across
    // recompositions until one of them changes.
    val onClick = remember(onChannelClick, ch) { { onChannelClick(ch) } }

    // Clip comes before background and clickable, so the fill and the ripple follow the rounded
    // corners. Only the selected card gets a border.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(if (on) 0.14f else 0.05f))
            .then(if (on) Modifier.border(1.dp, t.primary.copy(alpha = 0.6f), RoundedCornerShape(10.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The star overrides this TopStart alignment with TopEnd, so it overlays the logo's
        // top-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            // A blank logo, including whitespace only, falls back to the number tile.
            if (ch.logo.isNotBlank()) {
                AsyncImage(
                    model = ch.logo,
                    contentDescription = ch.name,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            } else {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF223344)), contentAlignment = Alignment.Center) {
                    // Shows the channel number when it is positive, otherwise the 1-based grid
                    // position. For example, num 0 at idx 4 shows "5".
                    Text((if (ch.num > 0) ch.num else idx + 1).toString(), color = t.textMuted, fontSize = 16.sp)
                }
            }
            val isFav = favoriteIds.contains(ch.id)
            val onToggleFav = remember(onToggleFavorite, ch) { { onToggleFavorite(ch) } }
            // The star has its own clickable inside the card's, so tapping it toggles the
            // favourite without selecting the channel.
            Text(
                if (isFav) "★" else "☆",
                modifier = Modifier.align(Alignment.TopEnd).clickable(onClick = onToggleFav).padding(2.dp),
                color = if (isFav) t.primary else t.textMuted,
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(ch.name, color = t.text, fontSize = 11.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The programme line and its spacer appear only when the map has an entry for this channel
        // with a non-null current programme.
        if (now != null) {
            Spacer(Modifier.height(4.dp))
            Text(now.title, color = t.primary.copy(alpha = 0.9f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
