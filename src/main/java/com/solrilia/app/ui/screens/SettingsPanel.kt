/*
 * Builds the settings screen as one lazy list: grouped rows that edit AppSettings, then
 * maintenance actions, the app version and update state, and account details. Nothing is stored
 * here. Each edit builds a new AppSettings from the current one and hands it to onUpdateSettings,
 * so a change shows only once the caller's state comes back with it. Values advance through next
 * for enums, step for bounded Ints and the sleepSteps list for the sleep timer.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.settings.label
import com.solrilia.app.ui.UiState
import com.solrilia.app.ui.theme.theme

/**
 * Every user setting as one row: a click cycles an enum, toggles a Boolean or steps an Int
 * (wrapping to the lowest value past the highest); the language and PIN values are text fields.
 * Each change goes out as a settings.copy(...). Then maintenance, app update and account.
 */
@Composable
internal fun SettingsPanel(
    state: UiState,
    onUpdateSettings: (AppSettings) -> Unit,
    onRefreshEpg: () -> Unit,
    onClearEpgCache: () -> Unit,
    onClearImageCache: () -> Unit,
    onClearPositions: () -> Unit,
    onClearHistory: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
) {
    val t = theme
    // Every click handler copies from this snapshot. Two clicks before the next recomposition both
    // start from the same values, and the later one replaces the earlier.
    val s = state.settings
    val set = onUpdateSettings
    // 0 is off; the other steps are the panel's presets.
    val sleepSteps = listOf(0) + state.clientDefaults.sleepTimerPresetsMin
    val account = state.account
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The status message is the first item and is added only when non-blank, so it takes no
        // space otherwise.
        if (state.settingsMessage.isNotBlank()) item { Text(state.settingsMessage, color = t.primary, fontSize = 13.sp) }

        item { Heading("Playback") }
        // next moves to the following enum constant and wraps the last back to the first, so
        // repeated clicks cycle through every value.
        row("Stream format", s.streamFormat.label()) { set(s.copy(streamFormat = s.streamFormat.next())) }
        row("Buffer size", s.bufferSize.label()) { set(s.copy(bufferSize = s.bufferSize.next())) }
        row("Decoder", s.decodeMode.label()) { set(s.copy(decodeMode = s.decodeMode.next())) }
        row("Player engine", s.playerEngine.label()) { set(s.copy(playerEngine = s.playerEngine.next())) }
        // Steps of 5 up to 60. From 60 it goes back to 5, not 0, and a stored value below 5 jumps
        // straight to 5.
        row("Startup timeout", "${s.startupTimeoutSec} s") { set(s.copy(startupTimeoutSec = step(s.startupTimeoutSec, 5, 5, 60))) }
        row("External player", onOff(s.openExternalPlayer)) { set(s.copy(openExternalPlayer = !s.openExternalPlayer)) }
        row("Aspect ratio", s.aspectRatio.label()) { set(s.copy(aspectRatio = s.aspectRatio.next())) }

        item { Heading("Audio and subtitles") }
        // Each keystroke sends a full settings copy with the new text; no trimming or validation
        // happens here.
        item { SfField("Audio language", s.defaultAudioLang, { set(s.copy(defaultAudioLang = it)) }, Modifier.fillMaxWidth()) }
        item { SfField("Subtitle language", s.defaultSubtitleLang, { set(s.copy(defaultSubtitleLang = it)) }, Modifier.fillMaxWidth()) }
        row("Subtitle size", s.subtitleSize.label()) { set(s.copy(subtitleSize = s.subtitleSize.next())) }
        // Steps of 50 between -500 and 500. A click at 500 wraps to -500, and a stored -520 jumps
        // to -500.
        row("Audio delay", "${s.audioDelayMs} ms") { set(s.copy(audioDelayMs = step(s.audioDelayMs, 50, -500, 500))) }
        row("Volume boost", onOff(s.volumeBoost)) { set(s.copy(volumeBoost = !s.volumeBoost)) }

        item { Heading("Watching") }
        row("Resume playback", onOff(s.resumePlayback)) { set(s.copy(resumePlayback = !s.resumePlayback)) }
        row("Auto-play next episode", onOff(s.autoPlayNextEpisode)) { set(s.copy(autoPlayNextEpisode = !s.autoPlayNextEpisode)) }
        row("Movie sort", s.vodSort.label()) { set(s.copy(vodSort = s.vodSort.next())) }
        row("Poster size", s.posterSize.label()) { set(s.copy(posterSize = s.posterSize.next())) }
        row("Hide watched", onOff(s.hideWatched)) { set(s.copy(hideWatched = !s.hideWatched)) }
        row("Parental lock", onOff(s.parentalPinEnabled)) { set(s.copy(parentalPinEnabled = !s.parentalPinEnabled)) }
        // The PIN is written into settings one keystroke at a time, like the language fields, with
        // password = true passed to SfField.
        item { SfField("Parental PIN", s.parentalPin, { set(s.copy(parentalPin = it)) }, Modifier.fillMaxWidth(), password = true) }
        // A click picks the first step above the current minutes, in list order, or 0 when none is
        // larger. With presets 15, 30, 60: 0 goes to 15, 30 to 60, and 60 to 0 (Off). A stored 45
        // goes to 60. Presets that are not in ascending order get skipped.
        row("Sleep timer", if (s.sleepTimerMinutes > 0) "${s.sleepTimerMinutes} min" else "Off") {
            set(s.copy(sleepTimerMinutes = sleepSteps.firstOrNull { it > s.sleepTimerMinutes } ?: 0))
        }

        item { Heading("Live TV") }
        row("Guide refresh", s.epgRefresh.label()) { set(s.copy(epgRefresh = s.epgRefresh.next())) }
        row("Clock", s.clockFormat.label()) { set(s.copy(clockFormat = s.clockFormat.next())) }
        row("Zap mode", s.zapMode.label()) { set(s.copy(zapMode = s.zapMode.next())) }
        row("Remember last channel", onOff(s.rememberLastChannel)) { set(s.copy(rememberLastChannel = !s.rememberLastChannel)) }
        row("Favourites only", onOff(s.favoritesOnly)) { set(s.copy(favoritesOnly = !s.favoritesOnly)) }
        // Half-hour steps from -720 to 720 minutes; a click at 720 wraps to -720.
        row("Guide offset", "${s.epgOffsetMinutes} min") { set(s.copy(epgOffsetMinutes = step(s.epgOffsetMinutes, 30, -720, 720))) }

        item { Heading("Interface") }
        row("Theme", s.themePreset.label()) { set(s.copy(themePreset = s.themePreset.next())) }
        row("Home style", s.homeStyle.label()) { set(s.copy(homeStyle = s.homeStyle.next())) }
        row("Live layout", s.liveLayout.label()) { set(s.copy(liveLayout = s.liveLayout.next())) }
        row("UI scale", s.uiScale.label()) { set(s.copy(uiScale = s.uiScale.next())) }
        row("Player clock", onOff(s.showPlayerClock)) { set(s.copy(showPlayerClock = !s.showPlayerClock)) }
        row("Reduced motion", onOff(s.reducedMotion)) { set(s.copy(reducedMotion = !s.reducedMotion)) }
        row("Keep screen on", onOff(s.keepScreenOn)) { set(s.copy(keepScreenOn = !s.keepScreenOn)) }
        row("Check connection on open", onOff(s.checkConnectionOnOpen)) { set(s.copy(checkConnectionOnOpen = !s.checkConnectionOnOpen)) }
        row("Auto-check updates", onOff(s.autoCheckUpdates)) { set(s.copy(autoCheckUpdates = !s.autoCheckUpdates)) }
        row("Confirm exit", onOff(s.confirmExit)) { set(s.copy(confirmExit = !s.confirmExit)) }
        row("Overscan safe area", onOff(s.overscanSafe)) { set(s.copy(overscanSafe = !s.overscanSafe)) }

        item { Heading("Maintenance") }
        // The maintenance actions go straight to the caller's callbacks, with no confirmation in
        // the panel.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionText("Refresh guide", onRefreshEpg)
                ActionText("Clear guide cache", onClearEpgCache)
                ActionText("Clear image cache", onClearImageCache)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionText("Clear positions", onClearPositions)
                ActionText("Clear history", onClearHistory)
            }
        }

        item { Heading("App") }
        item { Text("Version ${state.appVersion}", color = t.text, fontSize = 13.sp) }
        // The button is disabled while updateBusy is true, so a second check cannot start. The
        // outcome text below appears only when updateMessage is non-blank.
        item { ActionText("Check for update", onCheckUpdate, enabled = !state.updateBusy) }
        if (state.updateMessage.isNotBlank()) item { Text(state.updateMessage, color = t.textMuted, fontSize = 13.sp) }

        item { Heading("Account") }
        item { Text("Service: ${state.endpoint.displayName} (${state.endpoint.providerLabel()})", color = t.text, fontSize = 13.sp) }
        // Account lines appear only when an account is present. Without one, the section shows
        // just the service line and Sign out.
        if (account != null) {
            item {
                // Blank fields fall back: the user name to state.username, connections in use to
                // 0, and the other fields to a dash.
                Text(
                    listOf(
                        "User: " + account.username.ifBlank { state.username },
                        "Status: " + account.status.ifBlank { "—" },
                        "Expires: " + account.expDate.ifBlank { "—" },
                        "Connections: " + account.activeCons.ifBlank { "0" } + " / " + account.maxConnections.ifBlank { "—" },
                    ).joinToString("\n"),
                    color = t.textMuted,
                    fontSize = 13.sp,
                )
            }
            if (account.message.isNotBlank()) item { Text(account.message, color = t.textMuted, fontSize = 13.sp) }
        }
        item { ActionText("Sign out", onLogout, Modifier.padding(top = 8.dp)) }
    }
}

/**
 * Adds one row as its own list item. The whole row is the focus and click target, and the label
 * takes the free width so the value sits at the right edge.
 */
private fun LazyListScope.row(label: String, value: String, onClick: () -> Unit) = item {
    // The theme is read inside the item because only item content is composable; the LazyListScope
    // builder that calls row is not.
    val t = theme
    Row(Modifier.fillMaxWidth().focusTile(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(label, color = t.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = t.primary, fontSize = 14.sp)
    }
}

private fun onOff(v: Boolean) = if (v) "On" else "Off"

/** Adds by; past max, or below min, it starts again at min. */
private fun step(v: Int, by: Int, min: Int, max: Int): Int = if (v < min || v + by > max) min else v + by

private inline fun <reified E : Enum<E>> E.next(): E = enumValues<E>().let { it[(ordinal + 1) % it.size] }
