/*
 * Picks one screen per UiState.route and forwards each user action to the shared AppViewModel. The
 * Main route gives every callback of the sections screen to a view-model method, except the update
 * check, which goes to the activity. The welcome, services, login, code login and ready screens
 * share RouteFrame, which puts rotating backdrops under a centred scrolling column, and
 * ActionButton, a focusable text button for D-pad use. The splash and processing screens are plain
 * centred spinners. The player route either hands the stream to an external player once and
 * closes, or shows PlayerScreen with a sleep-timer countdown.
 */
package com.solrilia.app

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import com.solrilia.app.data.BackdropItem
import com.solrilia.app.data.BackdropScreen
import com.solrilia.app.data.resolveScreenBackdrops
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.PlayerScreen
import com.solrilia.app.ui.UiState
import com.solrilia.app.ui.components.BrandLogo
import com.solrilia.app.ui.components.RotatingBackdrops
import com.solrilia.app.ui.theme.theme
import kotlinx.coroutines.delay
import com.solrilia.app.ui.screens.MainContent as SectionsContent

/**
 * The whole app below the theme: one screen per [AppRoute]. It shares the activity's
 * [AppViewModel] (viewModel() returns the activity-scoped instance) and uses [activity] for the
 * external player and the app update hand-off.
 */
@Composable
fun MainContent(state: UiState, activity: MainActivity) {
    val vm: AppViewModel = viewModel()
    // Each route value has its own branch and there is no fallback screen, so a new AppRoute value
    // needs a branch here.
    when (state.route) {
        AppRoute.Splash -> SplashRoute()
        // The welcome screen's only action is moving on to service selection.
        AppRoute.Welcome -> WelcomeRoute(state, onContinue = { vm.go(AppRoute.Services) })
        AppRoute.Services -> ServicesRoute(state, vm)
        AppRoute.Login -> LoginRoute(state, vm)
        AppRoute.QrLogin -> QrLoginRoute(state, vm)
        AppRoute.Processing -> ProcessingRoute()
        AppRoute.Ready -> ReadyRoute(state, vm)
        AppRoute.Main -> SectionsContent(
            state = state,
            onSection = vm::selectSection,
            onCategory = vm::selectCategory,
            onChannelClick = vm::onChannelClick,
            onFullscreen = vm::openFullscreenLive,
            onToggleFavorite = vm::toggleFavorite,
            onUnlockParental = vm::unlockParental,
            onSelectVod = vm::selectVod,
            onPlayVod = vm::playVod,
            onPlayVodViaTorbox = vm::playVodViaTorbox,
            onSelectSeries = vm::selectSeries,
            onRefreshEpg = vm::refreshEpg,
            onClearEpgCache = vm::clearEpgCache,
            onClearImageCache = vm::clearImageCache,
            onClearPositions = vm::clearPlaybackPositions,
            onClearHistory = vm::clearHistory,
            onLogout = vm::logout,
            onPlayEpisode = vm::playEpisode,
            onSearchQuery = vm::setSearchQuery,
            onCheckUpdate = activity::openAppUpdate,
            onPlayTorboxHit = vm::playTorboxHit,
            onPlayHistory = vm::playHistory,
            onSelectCatchupChannel = vm::selectCatchupChannel,
            onPlayCatchup = vm::playCatchup,
            onResolveTorbox = vm::resolveTorbox,
            onPlayTorboxResult = vm::playTorboxResult,
            onCancelResolve = {
                vm.cancelTorbox()
                vm.cancelPremiumizePolling()
            },
            onTorboxMagnet = vm::updateTorboxMagnet,
            onPremiumizeMagnet = vm::updatePremiumizeMagnet,
            onUpdateSettings = { next ->
                // The sleep timer has its own entry point, which also arms or clears the timer.
                if (next.sleepTimerMinutes != state.settings.sleepTimerMinutes) {
                    // A change of minutes goes only through setSleepTimerMinutes. For example, a
                    // move from 0 to 30 calls setSleepTimerMinutes(30), and updateSettings is not
                    // called for that change.
                    vm.setSleepTimerMinutes(next.sleepTimerMinutes)
                } else {
                    // Any change that leaves the sleep minutes equal is saved whole through
                    // updateSettings.
                    vm.updateSettings(next)
                }
            },
            onResolvePremiumize = vm::resolvePremiumize,
            onPlayPremiumizeResult = vm::playPremiumizeResult,
        )
        // The activity is passed on so the player route can open an external player.
        AppRoute.Player -> PlayerRoute(state, vm, activity)
    }
}

/**
 * The splash does not use RouteFrame, so it shows no backdrops, only the theme background, the
 * logo, the app name and a spinner.
 */
@Composable
private fun SplashRoute() {
    val t = theme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo()
        Text(t.appName, color = t.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
        CircularProgressIndicator(color = t.primary)
    }
}

@Composable
private fun WelcomeRoute(state: UiState, onContinue: () -> Unit) {
    val t = theme
    RouteFrame(state, BackdropScreen.Welcome) {
        BrandLogo()
        Text(t.appName, color = t.text, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        // The tagline row appears only when the theme supplies a non-blank tagline.
        if (t.tagline.isNotBlank()) Text(t.tagline, color = t.textMuted, fontSize = 16.sp, textAlign = TextAlign.Center)
        // The VM writes "" for "configured", so only a non-blank error is shown.
        state.bootstrapError?.takeIf { it.isNotBlank() }?.let { Text(it, color = t.danger, fontSize = 15.sp) }
        // The maintenance note is shown with a default text when the theme's message is blank. The
        // Continue button below stays enabled either way.
        if (t.maintenance) {
            Text(t.maintenanceMessage.ifBlank { "Maintenance in progress" }, color = t.danger, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        ActionButton("Continue", onClick = onContinue)
    }
}

@Composable
private fun ServicesRoute(state: UiState, vm: AppViewModel) {
    val t = theme
    RouteFrame(state, BackdropScreen.Welcome) {
        Text("Choose a service", color = t.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        // When the list is empty, only this text shows under the title and no service button is
        // drawn.
        if (state.endpoints.isEmpty()) Text("No services available", color = t.textMuted, fontSize = 15.sp)
        // One row per bootstrap endpoint; the label and provider type are shown as plain text.
        state.endpoints.forEach { endpoint ->
            ActionButton(
                label = "${endpoint.displayName} · ${endpoint.providerLabel()}",
                onClick = { vm.selectService(endpoint) },
                modifier = Modifier.widthIn(min = 320.dp),
            )
        }
    }
}

@Composable
private fun LoginRoute(state: UiState, vm: AppViewModel) {
    val t = theme
    // loginBackgroundUrl is used only when no Login backdrops resolve from the state's
    // backgrounds.
    RouteFrame(state, BackdropScreen.Login, fallbackUrl = t.loginBackgroundUrl) {
        Text(t.loginTitle, color = t.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Text(t.loginSubtitle, color = t.textMuted, fontSize = 15.sp)
        if (state.endpoint.displayName.isNotBlank()) Text(state.endpoint.displayName, color = t.primary, fontSize = 14.sp)
        // While state.busy is true, both fields and both buttons are disabled, so the credentials
        // cannot change and no second sign-in can start.
        OutlinedTextField(
            value = state.username,
            onValueChange = vm::setUsername,
            label = { Text("Username") },
            singleLine = true,
            enabled = !state.busy,
        )
        OutlinedTextField(
            value = state.password,
            onValueChange = vm::setPassword,
            label = { Text("Password") },
            singleLine = true,
            enabled = !state.busy,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // As with bootstrapError, a null or blank loginError shows nothing.
        state.loginError?.takeIf { it.isNotBlank() }?.let { Text(it, color = t.danger, fontSize = 14.sp) }
        if (state.busy) CircularProgressIndicator(color = t.primary)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ActionButton("Sign in", onClick = vm::login, enabled = !state.busy)
            ActionButton("Sign in with a code", onClick = vm::startQrPairing, enabled = !state.busy)
        }
        if (t.loginFooter.isNotBlank()) Text(t.loginFooter, color = t.textMuted, fontSize = 12.sp)
    }
}

@Composable
private fun QrLoginRoute(state: UiState, vm: AppViewModel) {
    val t = theme
    RouteFrame(state, BackdropScreen.Login) {
        Text("Sign in with a code", color = t.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        // The code shows once it is non-blank. Until then a spinner shows, but only while there is
        // no qrError, so an error replaces the spinner.
        if (state.qrCode.isNotBlank()) {
            Text(state.qrCode, color = t.primary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        } else if (state.qrError == null) {
            CircularProgressIndicator(color = t.primary)
        }
        // The pairing URL and the waiting note each appear only when their state is set,
        // independently of the code.
        if (state.qrPairUrl.isNotBlank()) Text("Confirm at ${state.qrPairUrl}", color = t.text, fontSize = 15.sp)
        if (state.qrPolling) Text("Waiting for confirmation…", color = t.textMuted, fontSize = 14.sp)
        state.qrError?.let { Text(it, color = t.danger, fontSize = 14.sp) }
        ActionButton("Cancel", onClick = vm::cancelQrPairing)
    }
}

@Composable
private fun ProcessingRoute() {
    val t = theme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = t.primary)
        Text("Signing in…", color = t.textMuted, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
    }
}

@Composable
private fun ReadyRoute(state: UiState, vm: AppViewModel) {
    val t = theme
    // Account rows are shown only when an account is present. Otherwise just the title, any
    // message and Continue appear.
    val account = state.account
    RouteFrame(state, BackdropScreen.Welcome) {
        Text("Signed in", color = t.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // Connections example: activeCons "2" and maxConnections "5" give "2 / 5"; only "5" gives
        // "5"; both blank drop the row.
        if (account != null) {
            // Blank account fields are left out rather than shown empty.
            listOf(
                "Account" to account.username,
                "Status" to account.status,
                "Expires" to account.expDate,
                "Connections" to listOf(account.activeCons, account.maxConnections).filter { it.isNotBlank() }.joinToString(" / "),
            ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                Text("$label: $value", color = t.textMuted, fontSize = 15.sp)
            }
        }
        // accountMessage is shown in the normal text colour, not as an error.
        if (state.accountMessage.isNotBlank()) Text(state.accountMessage, color = t.text, fontSize = 14.sp)
        ActionButton("Continue", onClick = vm::enterMain)
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun PlayerRoute(state: UiState, vm: AppViewModel, activity: MainActivity) {
    // With no player in the state, the route draws nothing.
    val player = state.player ?: return
    // The panel must allow an external player (player defaults and feature flag), and the user
    // must have chosen it; then the stream is handed over once and the player closed.
    if (state.settings.openExternalPlayer && state.playerDefaults.allowExternalPlayer && state.features.externalPlayer) {
        // Keyed on the stream URL, so a recomposition with the same URL does not open the external
        // player again. closePlayer runs after openExternal returns.
        LaunchedEffect(player.request.url) {
            activity.openExternal(player.request.url, player.request.title)
            vm.closePlayer()
        }
        // Nothing is drawn in the app while the stream is handed to the external player.
        return
    }
    val endsAt = state.sleepEndsAtMs
    // now is Compose state, so each update recomposes the countdown text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever endsAt changes. With endsAt at 0 or below the loop never runs,
    // so no note shows. Otherwise now refreshes every 15 s, so the shown minutes can lag by up to
    // that long.
    LaunchedEffect(endsAt) {
        while (endsAt > 0) {
            now = System.currentTimeMillis()
            delay(15_000)
        }
    }
    // Rounded up, so the last partial minute still reads "1 min".
    val sleepNote = if (endsAt > now) "Sleep in ${(endsAt - now + 59_999) / 60_000} min" else null
    // A player error takes the overlay before the sleep note. Example: 61,000 ms left gives
    // (61,000 + 59,999) / 60,000 = 2, shown as "Sleep in 2 min".
    PlayerScreen(
        request = player.request,
        fallback = player.fallback,
        options = player.options,
        overlayMessage = state.playerError ?: sleepNote,
        onBack = vm::closePlayer,
        onError = vm::onPlayerError,
        onPositionTick = vm::onPlaybackProgress,
    )
}

/** Full-screen, centred route layout over the screen's backdrops (or [fallbackUrl]). */
@Composable
private fun RouteFrame(
    state: UiState,
    screen: BackdropScreen,
    fallbackUrl: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = theme
    // The backdrops come from the state's background configuration and TMDB data for the given
    // screen, along with the rotation interval and darkening.
    val bg = resolveScreenBackdrops(state.backgrounds, state.tmdb, screen)
    // The fallback URL is used only when no backdrop resolves and the URL is non-blank. Otherwise
    // items stays empty and only the theme background shows.
    val items = bg.items.ifEmpty { if (fallbackUrl.isNotBlank()) listOf(BackdropItem(fallbackUrl)) else emptyList() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(t.background),
        contentAlignment = Alignment.Center,
    ) {
        // Example of the clamp below: a configured darken of 0.8 becomes 0.55, and 0.1 becomes
        // 0.25.
        if (items.isNotEmpty()) {
            // As on Home, darkening stays within 0.25..0.55 so the text above stays readable.
            RotatingBackdrops(items = items, intervalSec = bg.intervalSec, darken = bg.darken.coerceIn(0.25f, 0.55f))
        }
        // The column scrolls vertically, so content taller than the screen, such as the login
        // form, stays reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** A text button in the theme's colours; focusable for the D-pad, highlighted while focused. */
@Composable
private fun ActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val t = theme
    val shape = RoundedCornerShape(10.dp)
    // One interaction source is shared by focusable and clickable, so the focus collected below is
    // the same focus that clicks act on.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Text(
        text = label,
        color = when {
            // The disabled check comes first, so a disabled button shows muted text. A disabled
            // button is neither focusable nor clickable, so it keeps the unfocused background and
            // border.
            !enabled -> t.textMuted
            // With indication = null there is no press ripple. Focus is shown only by the focus
            // colours for the text, background and border.
            focused -> t.focusText
            else -> t.text
        },
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(shape)
            .background(if (focused) t.focus else t.surfaceElevated)
            .border(1.dp, if (focused) t.focus else t.primary.copy(alpha = 0.3f), shape)
            .focusable(enabled = enabled, interactionSource = interaction)
            .clickable(enabled = enabled, interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
    )
}
