/*
 * Lays out the live TV screen in list, side-by-side and logo-grid forms, plus the two-pane panel
 * used for catch-up and recordings. MobileContent and DesktopContent arrange the same two pieces,
 * ChannelList and LivePreview, in different ways, and ChannelList draws one ChannelRow per
 * channel. Selection, favourites and guide data are matched by channel id, and every click leaves
 * through a callback instead of changing state here. Each list sits inside LoadingOr, which swaps
 * in a spinner, an error or an empty message while there is nothing to show.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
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
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.ui.PlayerState
import com.solrilia.app.ui.StreamPlayerView
import com.solrilia.app.ui.theme.theme

/**
 * One channel of the live list: number (the 1-based position when the channel has none), logo,
 * name, the programme on now and a favourite star with its own click.
 */
@Composable
fun ChannelRow(
    index: Int,
    channel: Channel,
    selected: Boolean,
    epg: EpgNowNext?,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    showLogo: Boolean = true,
    showEpg: Boolean = true,
) {
    val t = theme
    Row(
        modifier = Modifier.fillMaxWidth().focusTile(selected, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channels without a positive number show their 1-based place in the list: index 4 with
        // num 0 prints 5.
        Text((if (channel.num > 0) channel.num else index + 1).toString(), color = t.textMuted, fontSize = 12.sp, modifier = Modifier.width(40.dp))
        // The spacer belongs to the logo, so rows without a logo keep the name right next to the
        // number column.
        if (showLogo && channel.logo.isNotBlank()) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the name column whatever width the number, logo and star leave, so long
        // names are cut with an ellipsis instead of pushing the star off the row.
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = if (selected) t.primary else t.text,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the programme on now is listed here; the line is skipped when the guide has no
            // current entry or showEpg is off.
            val now = epg?.now
            if (showEpg && now != null) {
                Text(now.title, color = t.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The star has its own clickable inside the row's clickable, so a tap on the star toggles
        // the favourite instead of selecting the channel.
        Text(
            if (isFavorite) "★" else "☆",
            color = if (isFavorite) t.primary else t.textMuted,
            fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onToggleFavorite).padding(6.dp),
        )
    }
}

/** Live layout for narrow screens: the preview above the channel list. */
@Composable
fun MobileContent(
    channels: List<Channel>,
    selected: Channel?,
    preview: PlayerState?,
    epgByChannelId: Map<String, EpgNowNext>,
    favoriteIds: Set<String>,
    loading: Boolean,
    error: String?,
    onChannelClick: (Channel) -> Unit,
    onFullscreen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize()) {
        // The preview gets the selected channel's guide entry by id; with nothing selected it gets
        // null.
        LivePreview(selected, preview, selected?.let { epgByChannelId[it.id] }, onFullscreen, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // The list takes all the height left under the preview.
        ChannelList(channels, selected, epgByChannelId, favoriteIds, loading, error, onChannelClick, onToggleFavorite, Modifier.weight(1f))
    }
}

/** Live layout for wide screens: the channel list beside the preview. */
@Composable
fun DesktopContent(
    channels: List<Channel>,
    selected: Channel?,
    preview: PlayerState?,
    epgByChannelId: Map<String, EpgNowNext>,
    favoriteIds: Set<String>,
    loading: Boolean,
    error: String?,
    onChannelClick: (Channel) -> Unit,
    onFullscreen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both panes get weight 1f, so the list and the preview split the width evenly after the 12dp
    // gap.
    Row(modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        ChannelList(channels, selected, epgByChannelId, favoriteIds, loading, error, onChannelClick, onToggleFavorite, Modifier.weight(1f))
        LivePreview(selected, preview, selected?.let { epgByChannelId[it.id] }, onFullscreen, Modifier.weight(1f))
    }
}

/** The logo-grid live layout (LiveLayout.GRID): one LiveGridItemContent card per channel. */
@Composable
fun CurrentProgramBox(
    channels: List<Channel>,
    selected: Channel?,
    epgByChannelId: Map<String, EpgNowNext>,
    favoriteIds: Set<String>,
    loading: Boolean,
    error: String?,
    onChannelClick: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = theme
    LoadingOr(loading, error, channels.isEmpty(), "No channels found", modifier.fillMaxWidth()) {
        // Adaptive cells fit as many columns of at least 120dp as the width allows, so the grid
        // reflows on wider screens.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each card is given the whole list and its index rather than a single channel,
            // together with the theme read once above.
            items(channels.size) { idx ->
                LiveGridItemContent(idx, channels, selected, epgByChannelId, t, onChannelClick, favoriteIds, onToggleFavorite)
            }
        }
    }
}

/** The catch-up panel: archive channels beside the selected channel's past programmes. */
@Composable
fun CurrentProgramBox(
    channels: List<Channel>,
    selected: Channel?,
    programmes: List<EpgProgramme>,
    loading: Boolean,
    error: String?,
    onSelectChannel: (Channel) -> Unit,
    onPlayProgramme: (EpgProgramme) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hands its own empty text to the shared ArchivePanel; RecordingsPanel differs from this panel
    // only in that text.
    ArchivePanel(channels, selected, programmes, loading, error, onSelectChannel, onPlayProgramme, "No catch-up channels", modifier)
}

/** Recordings: the same channel and programme panel as catch-up. */
@Composable
fun RecordingsPanel(
    channels: List<Channel>,
    selected: Channel?,
    programmes: List<EpgProgramme>,
    loading: Boolean,
    error: String?,
    onSelectChannel: (Channel) -> Unit,
    onPlayProgramme: (EpgProgramme) -> Unit,
    modifier: Modifier = Modifier,
) {
    ArchivePanel(channels, selected, programmes, loading, error, onSelectChannel, onPlayProgramme, "No recordings", modifier)
}

/**
 * Two-pane archive browser. The outer LoadingOr covers the channel list, and an inner one covers
 * the programme list with the same loading and error flags. So when channels are present but
 * programmes are not, a load or an error shows only in the right-hand pane.
 */
@Composable
private fun ArchivePanel(
    channels: List<Channel>,
    selected: Channel?,
    programmes: List<EpgProgramme>,
    loading: Boolean,
    error: String?,
    onSelectChannel: (Channel) -> Unit,
    onPlayProgramme: (EpgProgramme) -> Unit,
    emptyText: String,
    modifier: Modifier,
) {
    LoadingOr(loading, error, channels.isEmpty(), emptyText, modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The channel column is fixed at 240dp and the programme pane takes the rest of the
            // width.
            LazyColumn(Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Selection compares ids, so a re-fetched Channel with the same id stays
                // highlighted.
                items(channels) { ch -> ItemRow(ch.name, null, { onSelectChannel(ch) }, selected = ch.id == selected?.id) }
            }
            LoadingOr(loading, error, programmes.isEmpty(), "No past programmes", Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The row shows the programme's time range under its title, and a click plays
                    // that programme.
                    items(programmes) { p -> ItemRow(p.title, p.timeRange, { onPlayProgramme(p) }) }
                }
            }
        }
    }
}

/**
 * Shared by the mobile and desktop layouts. Each row is given its guide entry, selection and
 * favourite state by channel id, and its callbacks are wrapped so they carry the channel.
 */
@Composable
private fun ChannelList(
    channels: List<Channel>,
    selected: Channel?,
    epgByChannelId: Map<String, EpgNowNext>,
    favoriteIds: Set<String>,
    loading: Boolean,
    error: String?,
    onChannelClick: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    modifier: Modifier,
) {
    LoadingOr(loading, error, channels.isEmpty(), "No channels found", modifier.fillMaxWidth()) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // itemsIndexed supplies the position that ChannelRow falls back on for unnumbered
            // channels.
            itemsIndexed(channels) { i, ch ->
                ChannelRow(
                    index = i,
                    channel = ch,
                    selected = ch.id == selected?.id,
                    epg = epgByChannelId[ch.id],
                    isFavorite = ch.id in favoriteIds,
                    onClick = { onChannelClick(ch) },
                    onToggleFavorite = { onToggleFavorite(ch) },
                )
            }
        }
    }
}

/** The inline preview of the selected channel; a click on it, or on Fullscreen, opens the player. */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
private fun LivePreview(
    selected: Channel?,
    preview: PlayerState?,
    epg: EpgNowNext?,
    onFullscreen: (Channel) -> Unit,
    modifier: Modifier,
) {
    val t = theme
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The video box is at most 240dp tall at 16:9, so in a 600dp-wide pane it settles at about
        // 427 by 240dp. Its click is enabled only when there is both a channel and a player state.
        Box(
            modifier = Modifier
                .heightIn(max = 240.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black)
                .clickable(enabled = selected != null && preview != null) { selected?.let(onFullscreen) },
            contentAlignment = Alignment.Center,
        ) {
            // Both a selection and a preview are needed; a selected channel whose player state is
            // still null keeps showing the prompt text.
            if (preview != null && selected != null) {
                // Keyed on the URL so a new stream gets a new player.
                key(preview.request.url) {
                    StreamPlayerView(
                        request = preview.request,
                        fallback = preview.fallback,
                        options = preview.options,
                        modifier = Modifier.fillMaxSize(),
                        useController = false,
                    )
                }
            } else {
                Text("Select a channel", color = t.textMuted, fontSize = 12.sp)
            }
        }
        // The name, the now and next lines and the Fullscreen action appear only with a selection,
        // and each guide line is skipped when its entry is missing.
        if (selected != null) {
            Text(selected.name, color = t.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            epg?.now?.let { Text("Now: ${it.title}", color = t.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            epg?.next?.let { Text("Next: ${it.title}", color = t.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Unlike the click on the video box, this action is enabled even before a preview
            // exists.
            ActionText("Fullscreen", { onFullscreen(selected) })
        }
    }
}
