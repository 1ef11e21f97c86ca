/*
 * Builds the whole signed-in screen from one UiState snapshot: a sidebar of navSections and a
 * content pane chosen by state.section. Every user action is passed up through callbacks. Nothing
 * here changes UiState; only small pieces of local UI state are kept, such as the picked category
 * and the PIN field. The sections reuse shared building blocks (focusTile for D-pad focus,
 * ActionText, ItemRow, SfField, CategoryBar and LoadingOr), which the live and magnet panels also
 * call. Detail panes for movies and series appear beside their lists once the state holds a
 * selection.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solrilia.app.data.Category
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.Episode
import com.solrilia.app.data.HistoryEntry
import com.solrilia.app.data.SeriesItem
import com.solrilia.app.data.TorboxHit
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.ui.UiState
import com.solrilia.app.ui.theme.theme
import java.text.DateFormat
import java.util.Date

/**
 * The signed-in screen: a sidebar of the nav sections and one content area for the selected
 * section. With the tile home style, Home is the full-screen dashboard instead.
 */
@Composable
fun MainContent(
    state: UiState,
    onSection: (AppSection) -> Unit,
    onCategory: (String) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onFullscreen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onUnlockParental: (String) -> Boolean,
    onSelectVod: (VodItem) -> Unit,
    onPlayVod: (VodItem) -> Unit,
    onPlayVodViaTorbox: (VodItem) -> Unit,
    onSelectSeries: (SeriesItem) -> Unit,
    onRefreshEpg: () -> Unit,
    onClearEpgCache: () -> Unit,
    onClearImageCache: () -> Unit,
    onClearPositions: () -> Unit,
    onClearHistory: () -> Unit,
    onLogout: () -> Unit,
    onPlayEpisode: (Episode) -> Unit,
    onSearchQuery: (String) -> Unit,
    onCheckUpdate: () -> Unit,
    onPlayTorboxHit: (TorboxHit) -> Unit,
    onPlayHistory: (HistoryEntry) -> Unit,
    onSelectCatchupChannel: (Channel) -> Unit,
    onPlayCatchup: (EpgProgramme) -> Unit,
    onResolveTorbox: () -> Unit,
    onPlayTorboxResult: () -> Unit,
    onCancelResolve: () -> Unit,
    onTorboxMagnet: (String) -> Unit,
    onPremiumizeMagnet: (String) -> Unit,
    onUpdateSettings: (AppSettings) -> Unit,
    onResolvePremiumize: () -> Unit,
    onPlayPremiumizeResult: () -> Unit = {},
) {
    val t = theme
    // Defined once, so the full-screen tile home and the Home entry inside the sidebar layout draw
    // the same dashboard with the same arguments.
    val home: @Composable (Modifier) -> Unit = { m ->
        HomeDashboard(
            username = state.username,
            account = state.account,
            navSections = state.navSections,
            onSection = onSection,
            onLogout = onLogout,
            tmdb = state.tmdb,
            backgrounds = state.backgrounds,
            modifier = m,
        )
    }
    // The tile dashboard replaces the sidebar; its tiles lead to the other sections.
    if (state.section == AppSection.Home && state.settings.homeStyle == HomeStyle.TILES) {
        // Called with a bare Modifier, so the dashboard gets none of the sidebar Row's background.
        home(Modifier)
    } else Row(Modifier.fillMaxSize().background(t.background)) {
        // The sidebar is fixed at 168dp, and the highlighted entry is the one equal to
        // state.section.
        LazyColumn(
            modifier = Modifier.width(168.dp).fillMaxHeight().background(t.surface).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(state.navSections) { s ->
                ActionText(s.label, { onSection(s) }, Modifier.fillMaxWidth(), selected = s == state.section)
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
            // A status note that is not blank sits above whichever section is shown.
            if (state.statusNote.isNotBlank()) {
                Text(state.statusNote, color = t.primary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            when (state.section) {
                // With the non-tile home style, Home appears inside the content pane next to the
                // sidebar.
                AppSection.Home -> home(Modifier)
                AppSection.Search -> SearchSection(
                    state, onSearchQuery, onChannelClick, onSelectVod, onSelectSeries, onPlayTorboxHit,
                    onPlayVod, onPlayVodViaTorbox, onPlayEpisode,
                )
                // TV and My List share one live view, so the two differ only through the state
                // they are given.
                AppSection.TV, AppSection.MyList -> LiveSection(
                    state, onCategory, onChannelClick, onFullscreen, onToggleFavorite, onUnlockParental, onRefreshEpg,
                )
                // Movies puts a category bar over the list. The details pane takes half the row
                // only once a movie is selected; otherwise the list fills the row.
                AppSection.Movies -> Column {
                    CategoryBar(state.categories, state.selectedCategoryId, onCategory)
                    Row(Modifier.weight(1f)) {
                        LoadingOr(state.loadingCatalog, state.catalogError, state.vodItems.isEmpty(), "No movies found", Modifier.weight(1f)) {
                            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                items(state.vodItems) { v ->
                                    ItemRow(v.title, vodMeta(v), { onSelectVod(v) }, selected = v.id == state.selectedVod?.id)
                                }
                            }
                        }
                        state.selectedVod?.let { VodDetails(it, state, onPlayVod, onPlayVodViaTorbox, Modifier.weight(1f)) }
                    }
                }
                // Shows repeats the Movies layout with series in the list and the episode panel as
                // details.
                AppSection.Shows -> Column {
                    CategoryBar(state.categories, state.selectedCategoryId, onCategory)
                    Row(Modifier.weight(1f)) {
                        LoadingOr(state.loadingCatalog, state.catalogError, state.seriesItems.isEmpty(), "No series found", Modifier.weight(1f)) {
                            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                items(state.seriesItems) { s ->
                                    ItemRow(s.title, seriesMeta(s), { onSelectSeries(s) }, selected = s.id == state.selectedSeries?.id)
                                }
                            }
                        }
                        state.selectedSeries?.let { EpisodePanel(it, state, onPlayEpisode, Modifier.weight(1f)) }
                    }
                }
                AppSection.History -> Column {
                    ActionText("Clear history", onClearHistory)
                    Spacer(Modifier.height(8.dp))
                    // History is never shown as loading or failed, only as empty or filled.
                    LoadingOr(false, null, state.history.isEmpty(), "No history yet", Modifier.weight(1f)) {
                        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // watchedAtMs is epoch milliseconds, formatted as a short date and
                            // time in the device's default locale.
                            items(state.history) { h ->
                                ItemRow(h.name, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(h.watchedAtMs)), { onPlayHistory(h) })
                            }
                        }
                    }
                }
                // Catch-up and recordings both read the catalog loading and error flags, so a
                // catalog reload also shows the loading state in their panes while those panes are
                // empty.
                AppSection.Catchup -> CurrentProgramBox(
                    channels = state.catchupChannels,
                    selected = state.catchupSelected,
                    programmes = state.catchupProgrammes,
                    loading = state.loadingCatalog,
                    error = state.catalogError,
                    onSelectChannel = onSelectCatchupChannel,
                    onPlayProgramme = onPlayCatchup,
                )
                // Recordings are the archived programmes of the catch-up channels.
                AppSection.Recordings -> RecordingsPanel(
                    channels = state.catchupChannels,
                    selected = state.catchupSelected,
                    programmes = state.catchupProgrammes,
                    loading = state.loadingCatalog,
                    error = state.catalogError,
                    onSelectChannel = onSelectCatchupChannel,
                    onPlayProgramme = onPlayCatchup,
                )
                // Clear is expressed as setting the magnet to an empty string through the same
                // callback that typing uses.
                AppSection.Torbox -> TorboxItemRow(
                    state.torboxMagnet, state.torboxBusy, state.torboxError, state.torboxResult,
                    onTorboxMagnet, onResolveTorbox, onPlayTorboxResult, onCancelResolve, { onTorboxMagnet("") },
                )
                // Reads premiumizeResult once. Unlike TorBox, this panel also forwards the
                // result's message, and Cancel shares onCancelResolve with TorBox.
                AppSection.Premiumize -> state.premiumizeResult.let { r ->
                    MagnetPanel(
                        "Premiumize", state.premiumizeMagnet, state.premiumizeBusy, state.premiumizeError,
                        r?.displayName, r?.status, r?.progress, r?.isReady == true, r?.message,
                        onPremiumizeMagnet, onResolvePremiumize, onPlayPremiumizeResult, onCancelResolve, { onPremiumizeMagnet("") },
                    )
                }
                AppSection.Settings -> SettingsPanel(
                    state, onUpdateSettings, onRefreshEpg, onClearEpgCache, onClearImageCache, onClearPositions,
                    onClearHistory, onCheckUpdate, onLogout,
                )
            }
        }
    }
}

/**
 * Search results are grouped as channels, movies, series and then TorBox hits in one scrolling
 * list, with a detail pane on the right when a movie or series is selected.
 */
@Composable
private fun SearchSection(
    state: UiState,
    onSearchQuery: (String) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onSelectVod: (VodItem) -> Unit,
    onSelectSeries: (SeriesItem) -> Unit,
    onPlayTorboxHit: (TorboxHit) -> Unit,
    onPlayVod: (VodItem) -> Unit,
    onPlayVodViaTorbox: (VodItem) -> Unit,
    onPlayEpisode: (Episode) -> Unit,
) {
    val t = theme
    Column {
        SfField("Search channels, movies, series", state.searchQuery, onSearchQuery, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Row(Modifier.weight(1f)) {
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each heading is added only when its group has items, so empty groups leave no
                // heading behind.
                if (state.searchChannels.isNotEmpty()) item { Heading("Channel results") }
                items(state.searchChannels) { c -> ItemRow(c.name, null, { onChannelClick(c) }) }
                if (state.searchVod.isNotEmpty()) item { Heading("Movie results") }
                items(state.searchVod) { v -> ItemRow(v.title, vodMeta(v), { onSelectVod(v) }, selected = v.id == state.selectedVod?.id) }
                if (state.searchSeries.isNotEmpty()) item { Heading("Series results") }
                items(state.searchSeries) { s -> ItemRow(s.title, seriesMeta(s), { onSelectSeries(s) }, selected = s.id == state.selectedSeries?.id) }
                // The TorBox heading also shows while its search is still running, with a progress
                // line under it; an error line is shown whenever an error is set.
                if (state.searchTorbox.isNotEmpty() || state.searchTorboxBusy) item { Heading("TorBox results") }
                if (state.searchTorboxBusy) item { Text("Searching TorBox…", color = t.textMuted, fontSize = 12.sp) }
                state.searchTorboxError?.let { e -> item { Text(e, color = t.danger, fontSize = 12.sp) } }
                items(state.searchTorbox) { h -> ItemRow(h.title, h.subtitle, { onPlayTorboxHit(h) }) }
                // "No results" needs all four lists empty, a non-blank query and no catalog load
                // in progress.
                val nothing = state.searchChannels.isEmpty() && state.searchVod.isEmpty() &&
                    state.searchSeries.isEmpty() && state.searchTorbox.isEmpty()
                if (nothing && state.searchQuery.isNotBlank() && !state.loadingCatalog) {
                    item { Text("No results", color = t.textMuted, fontSize = 13.sp) }
                }
            }
            // A movie or series picked from the results opens here, as in Movies and Shows.
            if (state.selectedVod != null || state.selectedSeries != null) {
                // If a movie and a series are both selected, their panes stack and split the
                // height equally.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    state.selectedVod?.let { VodDetails(it, state, onPlayVod, onPlayVodViaTorbox, Modifier.weight(1f)) }
                    state.selectedSeries?.let { EpisodePanel(it, state, onPlayEpisode, Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Live TV: a category bar, guide refresh, an optional PIN prompt and the channel view in the
 * layout chosen in settings.
 */
@Composable
private fun LiveSection(
    state: UiState,
    onCategory: (String) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onFullscreen: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onUnlockParental: (String) -> Boolean,
    onRefreshEpg: () -> Unit,
) {
    // selectCategory leaves selectedCategoryId alone when it refuses a locked group, so the picked
    // id is kept here to reload it after the PIN.
    var picked by remember { mutableStateOf<String?>(null) }
    val layout = state.settings.liveLayout
    Column {
        // Stores the picked id before passing it on, so the reload after unlocking can use it.
        CategoryBar(state.categories, state.selectedCategoryId) { picked = it; onCategory(it) }
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionText("Refresh guide", onRefreshEpg)
            // The logo grid has no preview, so fullscreen is offered here.
            val sel = state.selectedChannel
            if (layout == LiveLayout.GRID && sel != null) ActionText("Fullscreen", { onFullscreen(sel) })
        }
        // The PIN prompt appears only while the catalog error text contains "PIN".
        if (state.catalogError?.contains("PIN") == true) {
            // The unlock result goes back to the prompt for its Wrong PIN flag. On success, the
            // category the user last picked is loaded again, or the current one if none was
            // picked.
            ParentalPrompt(state.catalogError) { pin ->
                onUnlockParental(pin).also { ok -> if (ok) onCategory(picked ?: state.selectedCategoryId) }
            }
        }
        val favs = state.settings.favoriteChannelIds
        // Shared by every layout: the view takes all the height left under the bar and the prompt.
        val m = Modifier.weight(1f).fillMaxWidth()
        // EPG_GRID, GRID and LIST each have their own view; any other layout value gets the
        // side-by-side desktop view.
        when (layout) {
            // Only this layout also receives the full schedules and the clock format setting.
            LiveLayout.EPG_GRID -> LiveEpgGridLayout(
                state.channels, state.selectedChannel, state.preview, state.epgByChannelId, state.epgScheduleByChannelId,
                favs, state.settings.clockFormat, state.loadingCatalog, state.catalogError,
                onChannelClick, onFullscreen, onToggleFavorite, m,
            )
            LiveLayout.GRID -> CurrentProgramBox(
                state.channels, state.selectedChannel, state.epgByChannelId, favs, state.loadingCatalog,
                state.catalogError, onChannelClick, onToggleFavorite, m,
            )
            LiveLayout.LIST -> MobileContent(
                state.channels, state.selectedChannel, state.preview, state.epgByChannelId, favs, state.loadingCatalog,
                state.catalogError, onChannelClick, onFullscreen, onToggleFavorite, m,
            )
            else -> DesktopContent(
                state.channels, state.selectedChannel, state.preview, state.epgByChannelId, favs, state.loadingCatalog,
                state.catalogError, onChannelClick, onFullscreen, onToggleFavorite, m,
            )
        }
    }
}

/**
 * PIN entry whose Wrong PIN line is set by a failed unlock and cleared by the next keystroke; the
 * typed PIN stays as long as the prompt remains on screen.
 */
@Composable
private fun ParentalPrompt(message: String, onUnlock: (String) -> Boolean) {
    val t = theme
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(message, color = t.danger, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SfField("PIN", pin, { pin = it; wrong = false }, Modifier.width(160.dp), password = true)
            // wrong is set to the negation of the unlock result, so a successful unlock also
            // clears it.
            ActionText("Unlock", { wrong = !onUnlock(pin) })
            if (wrong) Text("Wrong PIN", color = t.danger, fontSize = 12.sp)
        }
    }
}

/**
 * Movie detail pane: the poster if there is one, the title, metadata, play actions, a TorBox
 * status line and up to eight lines of plot.
 */
@Composable
private fun VodDetails(
    item: VodItem,
    state: UiState,
    onPlayVod: (VodItem) -> Unit,
    onPlayVodViaTorbox: (VodItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = theme
    Column(modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (item.poster.isNotBlank()) {
                AsyncImage(
                    model = item.poster,
                    contentDescription = item.title,
                    modifier = Modifier.width(110.dp).height(160.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(item.title, color = t.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a movie with no year, rating, genre
                // or duration gets no metadata line at all.
                val meta = listOf(vodMeta(item), item.duration).filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) Text(meta, color = t.textMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionText("Play", { onPlayVod(item) })
                    // Play via TorBox is offered only when TorBox is enabled in the state.
                    if (state.torboxEnabled) ActionText("Play via TorBox", { onPlayVodViaTorbox(item) })
                }
                (state.searchTorboxError ?: state.searchTorboxStatus)?.let {
                    // A TorBox search error takes precedence over the status text, and with
                    // neither set no line is shown.
                    Text(it, color = t.textMuted, fontSize = 12.sp)
                }
            }
        }
        Text(item.plot.ifBlank { "No description." }, color = t.textMuted, fontSize = 13.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Series pane: the title, up to three lines of plot and the episodes, labelled like "S1 E3 ·
 * title". The error argument is null, so a failed load shows "No episodes" instead of an error.
 */
@Composable
private fun EpisodePanel(series: SeriesItem, state: UiState, onPlayEpisode: (Episode) -> Unit, modifier: Modifier = Modifier) {
    val t = theme
    Column(modifier.padding(start = 12.dp)) {
        Text(series.title, color = t.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (series.plot.isNotBlank()) Text(series.plot, color = t.textMuted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        LoadingOr(state.loadingCatalog, null, state.episodes.isEmpty(), "No episodes", Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(state.episodes) { e ->
                    ItemRow("S${e.season} E${e.episodeNum} · ${e.title}", null, { onPlayEpisode(e) })
                }
            }
        }
    }
}

/**
 * Joins the non-blank year, rating and genre; for example, year 2019, a blank rating and genre
 * Drama give "2019 · Drama".
 */
private fun vodMeta(v: VodItem): String = listOf(v.year, v.rating, v.genre).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Applies the same joining rule to series.
 */
private fun seriesMeta(s: SeriesItem): String = listOf(s.year, s.rating, s.genre).filter { it.isNotBlank() }.joinToString(" · ")

/** Click and D-pad focus for a row or button; the focused one is tinted and outlined in the theme's primary colour. */
@Composable
internal fun Modifier.focusTile(selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit): Modifier {
    val t = theme
    // The same shape clips the tint and draws the border, so both follow the rounded corners.
    val shape = RoundedCornerShape(8.dp)
    // One interaction source feeds both focusable and clickable, so the focused flag read below
    // tracks D-pad focus for this tile.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    return this
        .clip(shape)
        .background(
            when {
                // Focus outranks selection, so a focused selected tile uses the 0.30 tint; with
                // indication null, this tint and the border are the only focus feedback.
                focused -> t.primary.copy(alpha = 0.30f)
                selected -> t.primary.copy(alpha = 0.16f)
                else -> Color.White.copy(alpha = 0.05f)
            },
        )
        .then(if (focused) Modifier.border(1.dp, t.primary, shape) else Modifier)
        .focusable(enabled, interaction)
        .clickable(enabled = enabled, interactionSource = interaction, indication = null, onClick = onClick)
}

/**
 * Focusable text button. Disabled text is muted even when selected, and disabled also turns off
 * focus and click through focusTile.
 */
@Composable
internal fun ActionText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, enabled: Boolean = true) {
    val t = theme
    Text(
        text = text,
        color = if (!enabled) t.textMuted else if (selected) t.primary else t.text,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.focusTile(selected, enabled, onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/**
 * Focusable list row with a title and an optional muted subtitle, which is skipped when null or
 * blank.
 */
@Composable
internal fun ItemRow(title: String, subtitle: String?, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    val t = theme
    Column(modifier.fillMaxWidth().focusTile(selected, onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(title, color = if (selected) t.primary else t.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = t.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Muted bold label placed between the groups of search results.
 */
@Composable
internal fun Heading(text: String) {
    Text(text, color = theme.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

/**
 * Single-line themed text field; with password set, the text is masked on screen while the value
 * passed to onChange stays as typed.
 */
@Composable
internal fun SfField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, password: Boolean = false) {
    val t = theme
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = t.text,
            unfocusedTextColor = t.text,
            focusedBorderColor = t.primary,
            unfocusedBorderColor = t.textMuted,
            focusedLabelColor = t.primary,
            unfocusedLabelColor = t.textMuted,
            cursorColor = t.primary,
        ),
        modifier = modifier,
    )
}

/**
 * Horizontal row of category buttons; with no categories it draws nothing, not even its bottom
 * padding.
 */
@Composable
internal fun CategoryBar(categories: List<Category>, selectedId: String, onCategory: (String) -> Unit) {
    if (categories.isEmpty()) return
    LazyRow(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clicks pass the category id, and a button is highlighted when its id equals selectedId.
        items(categories) { c -> ActionText(c.name, { onCategory(c.id) }, selected = c.id == selectedId) }
    }
}

/** Loading and error replace the content only while it is empty; existing items stay during a reload. */
@Composable
internal fun LoadingOr(loading: Boolean, error: String?, empty: Boolean, emptyText: String, modifier: Modifier, content: @Composable () -> Unit) {
    val t = theme
    // fillMaxHeight with center alignment places the spinner or message in the middle of the
    // available space.
    Box(modifier.fillMaxHeight(), contentAlignment = Alignment.Center) {
        // When the content is empty, loading wins over an error, and the empty text shows only
        // when neither applies.
        when {
            loading && empty -> CircularProgressIndicator(color = t.primary)
            error != null && empty -> Text(error, color = t.danger, fontSize = 13.sp)
            empty -> Text(emptyText, color = t.textMuted, fontSize = 13.sp)
            else -> content()
        }
    }
}
