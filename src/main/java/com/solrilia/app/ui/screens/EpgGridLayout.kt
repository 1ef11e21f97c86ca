/*
 * Renders a live-TV guide screen with three parts: a top strip holding a muted preview player (or
 * the channel logo) and details of one programme, a ruler marked every half hour, and a grid of up
 * to 30 channel rows. Each programme cell sits on a four-hour timeline, with its x position and
 * width taken from minutes since the window start times DpPerMinute. The ruler and every row's
 * programme strip share one horizontal scroll state, so they pan together. The current time and
 * the window are captured with remember, so the now line and the minutes-left label stay fixed
 * while the screen remains composed. Taps go out through the callbacks; the only local state is
 * the tapped programme paired with its channel id.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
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
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.formatProgrammeClock
import com.solrilia.app.settings.ClockFormat
import com.solrilia.app.ui.PlayerState
import com.solrilia.app.ui.StreamPlayerView
import com.solrilia.app.ui.theme.theme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The ON NOW badge in the ruler uses the same width, and both the ruler and the rows put an 8 dp
 * spacer after it, so ruler labels line up with the programme cells below.
 */
private val ChannelColWidth = 120.dp
private val RowHeight = 56.dp
/**
 * Horizontal scale of the timeline: a 30-minute slot is 96 dp wide and the 240-minute window is
 * 768 dp wide.
 */
private val DpPerMinute = 3.2f

/**
 * Draws the whole guide from the channel list and the EPG maps passed in; it never loads or
 * changes data itself, and reports clicks through onChannelClick, onFullscreen and
 * onToggleFavorite.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun LiveEpgGridLayout(
    channels: List<Channel>,
    selected: Channel?,
    preview: PlayerState?,
    epgByChannelId: Map<String, EpgNowNext>,
    epgScheduleByChannelId: Map<String, List<EpgProgramme>>,
    favoriteIds: Set<String>,
    clockFormat: ClockFormat,
    loading: Boolean,
    error: String?,
    onChannelClick: (Channel) -> Unit,
    onFullscreen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = theme
    val h12 = clockFormat == ClockFormat.H12
    // The top strip falls back to the first channel when nothing is selected, but row highlighting
    // checks selected alone, so that fallback channel is shown above without being highlighted in
    // the grid.
    val focused = selected ?: channels.firstOrNull()
    // A tapped programme is held with its channel's id, so it shows only while that channel is
    // focused, also when the tap itself focuses the channel.
    val selectedProg = remember { mutableStateOf<Pair<String, EpgProgramme>?>(null) }

    // Read once, when the composable first enters composition, and kept across recompositions;
    // every time-based value below comes from this single instant.
    val nowMs = remember { System.currentTimeMillis() }
    // Seconds are zeroed and the time is floored to the half hour, then moved back another 30
    // minutes, so now always falls 30 to 59 minutes after the window start. For example, 14:47
    // gives an offset of -(17) - 30 = -47, so the window starts at 14:00. At 14:30 the offset is
    // -30, which also gives 14:00.
    val windowStart = remember {
        val cal = Calendar.getInstance()
        cal.timeInMillis = nowMs
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val min = cal.get(Calendar.MINUTE)
        val offsetToHalfHour = -(min % 30) - 30
        cal.add(Calendar.MINUTE, offsetToHalfHour)
        cal.timeInMillis
    }
    // The window is 240 minutes, and at 3.2 dp per minute timelineWidth comes to 768 dp.
    val windowEnd = windowStart + 4 * 3600_000L
    val totalMinutes = ((windowEnd - windowStart) / 60_000f)
    val timelineWidth = (totalMinutes * DpPerMinute).dp

    // hScroll is attached to the ruler and to every row's cell strip, so scrolling any of them
    // moves all of them; vScroll scrolls only the grid body.
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()

    // The programme shown up top is chosen in this order: the tapped programme, only if it belongs
    // to the focused channel; then the now entry for that channel; then the first scheduled
    // programme whose start-to-end range contains nowMs. An endMs of zero or less counts as
    // open-ended. With no focused channel the lookups use an empty key.
    val infoProg = selectedProg.value?.takeIf { it.first == focused?.id }?.second
        ?: epgByChannelId[focused?.id ?: ""]?.now
        ?: epgScheduleByChannelId[focused?.id ?: ""]?.firstOrNull { p ->
            val end = if (p.endMs > 0L) p.endMs else Long.MAX_VALUE
            nowMs in p.startMs until end
        }

    Column(modifier = modifier.fillMaxSize().background(t.background)) {
        // ── Top preview + program info ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(168.dp)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Tapping the preview box opens fullscreen only when a channel is focused and a
            // preview exists.
            val canOpen = focused != null && preview != null
            Box(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black)
                    .clickable(enabled = canOpen) { focused?.let { onFullscreen(it) } },
                contentAlignment = Alignment.Center,
            ) {
                when {
                    preview != null && focused != null -> {
                        // Keying on the stream URL makes Compose discard and recreate the player
                        // view when the URL changes, instead of reusing the old instance.
                        key(preview.request.url) {
                            StreamPlayerView(
                                request = preview.request,
                                fallback = preview.fallback,
                                modifier = Modifier.fillMaxSize(),
                                useController = false,
                            )
                        }
                    }
                    // When there is no preview, the logo is shown if it is non-blank; otherwise a
                    // placeholder text appears.
                    focused?.logo?.isNotBlank() == true -> {
                        AsyncImage(
                            model = focused.logo,
                            contentDescription = focused.name,
                            modifier = Modifier.fillMaxSize().padding(20.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    else -> {
                        Text("Select a channel", color = Color(0xFF556677), fontSize = 12.sp)
                    }
                }
            }
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The title falls back from the programme title to the channel name, then to a
                // fixed label.
                Text(
                    text = infoProg?.title ?: focused?.name ?: "TV guide",
                    color = t.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                if (infoProg != null) {
                    // Computed only when the programme ends after now. Integer division truncates,
                    // so 89,999 ms left shows as 1 minute.
                    val remainingMin = if (infoProg.endMs > nowMs && infoProg.endMs > 0L) {
                        ((infoProg.endMs - nowMs) / 60_000L).toInt()
                    } else null
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Blank formatted times are dropped, so a programme with no usable end
                        // time shows just its start time, with no dash.
                        Text(
                            listOfNotNull(
                                formatProgrammeClock(infoProg.startMs, h12).takeIf { it.isNotBlank() },
                                formatProgrammeClock(infoProg.endMs, h12).takeIf { it.isNotBlank() },
                            ).joinToString(" — "),
                            color = t.textMuted,
                            fontSize = 13.sp,
                        )
                        // The label is hidden when more than 240 minutes remain, which is longer
                        // than the whole window.
                        if (remainingMin != null && remainingMin in 0..240) {
                            Spacer(Modifier.width(10.dp))
                            Text(
                                "$remainingMin minutes left",
                                color = t.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // The bar needs a positive start and an end after the start. The ratio is
                    // clamped, so a programme that has not started shows as empty and one that has
                    // ended shows as full. For example, 14:00 to 15:00 viewed at 14:45 gives 0.75.
                    if (infoProg.startMs > 0 && infoProg.endMs > infoProg.startMs) {
                        val progress = ((nowMs - infoProg.startMs).toFloat() /
                                (infoProg.endMs - infoProg.startMs).toFloat()).coerceIn(0f, 1f)
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                            color = t.primary,
                            trackColor = Color.White.copy(alpha = 0.12f),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        infoProg.description.ifBlank { "No programme description." },
                        color = t.textMuted,
                        fontSize = 12.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // Shown whenever no programme was resolved, whatever the loading flag is.
                    Text(
                        "${channels.size} channels · loading guide…",
                        color = t.textMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            // If the shared formatter returns blank for the current time, a 24-hour HH:mm string
            // in the default locale is shown instead.
            Text(
                formatProgrammeClock(nowMs, h12).ifBlank {
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(nowMs))
                },
                modifier = Modifier.padding(top = 4.dp),
                color = t.text,
                fontSize = 14.sp,
            )
        }

        // ── "On Now" row with timeline ruler ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .height(36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed at the channel column width so the ruler's timeline begins at the same x as
            // each row's cells.
            Box(
                modifier = Modifier
                    .width(ChannelColWidth)
                    .clip(RoundedCornerShape(6.dp))
                    .background(t.primary.copy(alpha = 0.85f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("ON NOW", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(hScroll),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Emits one 96 dp label every 30 minutes from windowStart up to, but not
                // including, windowEnd: eight labels totalling 768 dp. That matches timelineWidth,
                // so the ruler and the rows have equal scroll extents.
                var slotStart = windowStart
                while (slotStart < windowEnd) {
                    Box(
                        modifier = Modifier.width((30 * DpPerMinute).dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            formatProgrammeClock(slotStart, h12),
                            color = t.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    slotStart += 30 * 60_000L
                }
            }
        }

        Spacer(Modifier.height(6.dp))

        // ── Grid body ──
        when {
            // These checks apply only to an empty channel list. Once any channels exist, the grid
            // is shown even while loading is true or an error is set.
            loading && channels.isEmpty() -> {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = t.primary)
                }
            }
            error != null && channels.isEmpty() -> {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(error, color = t.danger, fontSize = 13.sp)
                }
            }
            channels.isEmpty() -> {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("No channels found", color = t.textMuted)
                }
            }
            else -> {
                // weight(1f) gives the grid all the height left under the header and ruler, and
                // verticalScroll scrolls within that space.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                        .verticalScroll(vScroll),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Only the first 30 channels are rendered. All of them are composed eagerly,
                    // since this is a plain scrolling Column.
                    channels.take(30).forEach { ch ->
                        val isSelected = selected?.id == ch.id
                        // The full schedule is used when present; otherwise the row falls back to
                        // whatever now and next entries exist, which may be none.
                        val day = epgScheduleByChannelId[ch.id].orEmpty()
                        val programmes = day.ifEmpty {
                            listOfNotNull(epgByChannelId[ch.id]?.now, epgByChannelId[ch.id]?.next)
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth().height(RowHeight),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Channel info column (fixed)
                            Row(
                                modifier = Modifier
                                    .width(ChannelColWidth)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isSelected) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f))
                                    .clickable { onChannelClick(ch) }
                                    .padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The logo and its spacer are skipped for a blank logo, so the
                                // name then starts at the left padding.
                                if (ch.logo.isNotBlank()) {
                                    AsyncImage(
                                        model = ch.logo,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(RoundedCornerShape(4.dp)),
                                        contentScale = ContentScale.Fit,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                }
                                Text(
                                    ch.name,
                                    modifier = Modifier.weight(1f),
                                    color = t.text,
                                    fontSize = 11.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The star has its own click handler for toggling the favourite,
                                // separate from the row's channel click.
                                val isFav = ch.id in favoriteIds
                                Text(
                                    text = if (isFav) "★" else "☆",
                                    color = if (isFav) t.primary else t.textMuted,
                                    fontSize = 12.sp,
                                    modifier = Modifier.clickable { onToggleFavorite(ch) },
                                )
                            }
                            Spacer(Modifier.width(8.dp))

                            // Programme cells (scrollable with shared hScroll)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .horizontalScroll(hScroll),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The inner box is sized to the full timeline so the scroll
                                // container has 768 dp to pan across. Cells stack at the top-left
                                // corner and are placed only by their x offset.
                                Box(modifier = Modifier.width(timelineWidth).fillMaxHeight()) {
                                    // Each cell is clipped to the window, and a missing end (zero
                                    // or less) is treated as start plus 30 minutes. A programme
                                    // that lies entirely outside the window ends up with end at or
                                    // before start and is skipped. For example, with a 14:00 to
                                    // 18:00 window, a 13:30 to 14:45 programme is drawn from 14:00
                                    // with a 45-minute width: xOff 0 dp, w 144 dp.
                                    programmes.forEach { prog ->
                                        val progStart = maxOf(prog.startMs, windowStart)
                                        val progEnd = minOf(
                                            if (prog.endMs > 0) prog.endMs else prog.startMs + 30 * 60_000L,
                                            windowEnd,
                                        )
                                        if (progEnd <= progStart) return@forEach
                                        val xOff = ((progStart - windowStart) / 60_000f * DpPerMinute).dp
                                        val w = ((progEnd - progStart) / 60_000f * DpPerMinute).dp
                                        // The outline appears only when this exact channel and
                                        // programme pair was tapped and this row is also the
                                        // selected channel.
                                        val isCurrentProg = selectedProg.value == (ch.id to prog) && isSelected
                                        // Width is raised to at least 48 dp, so very short
                                        // programmes stay readable and tappable even if they then
                                        // extend over the next cell.
                                        Box(
                                            modifier = Modifier
                                                .offset(x = xOff)
                                                .width(w.coerceAtLeast(48.dp))
                                                .fillMaxHeight()
                                                .padding(horizontal = 2.dp, vertical = 4.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(
                                                    if (isCurrentProg) Color.White.copy(alpha = 0.18f)
                                                    else Color.White.copy(alpha = 0.07f),
                                                )
                                                .then(
                                                    if (isCurrentProg) Modifier.border(1.dp, Color.White, RoundedCornerShape(8.dp))
                                                    else Modifier,
                                                )
                                                .clickable {
                                                    // The channel click is reported first and then the
                                                    // programme is stored with the channel id, so the
                                                    // top strip shows it as soon as that channel becomes
                                                    // focused.
                                                    onChannelClick(ch)
                                                    selectedProg.value = ch.id to prog
                                                }
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            Column {
                                                Text(
                                                    prog.title,
                                                    color = t.text,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                                // The cell repeats the programme's own start and end
                                                // times, not the clipped ones, so a programme that
                                                // began before the window still shows its real
                                                // start.
                                                Text(
                                                    listOfNotNull(
                                                        formatProgrammeClock(prog.startMs, h12).takeIf { it.isNotBlank() },
                                                        formatProgrammeClock(prog.endMs, h12).takeIf { it.isNotBlank() },
                                                    ).joinToString(" - "),
                                                    color = t.textMuted,
                                                    fontSize = 10.sp,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                            }
                                        }
                                    }
                                    // "Now" indicator line
                                    val nowOffset = ((nowMs - windowStart) / 60_000f * DpPerMinute).dp
                                    // Drawn after the cells so it sits on top of them. Since now
                                    // is 30 to 59 minutes past windowStart, its offset is between
                                    // 96 and about 189 dp.
                                    Box(
                                        modifier = Modifier
                                            .offset(x = nowOffset)
                                            .width(2.dp)
                                            .fillMaxHeight()
                                            .background(t.primary.copy(alpha = 0.85f)),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
