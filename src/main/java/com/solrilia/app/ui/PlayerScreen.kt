/*
 * Plays a stream full screen by building a Media3 ExoPlayer from a PlayRequest and PlayerOptions,
 * showing it in a PlayerView, and laying an optional clock and message over it. StreamPlayerView
 * remembers an HTTP data source factory, load control, track selector and player, so changing the
 * decode mode, either URL or the start position yields a fresh player. Two effects bind that
 * player: one pauses it on lifecycle stop and resumes on start, the other prepares the source,
 * switches once to the fallback on error, reports the last position and releases the player. A
 * coroutine reports position every eight seconds while a content id exists, and
 * applyPreferredTracks reapplies language choices after each prepare and track change.
 */
package com.solrilia.app.ui

import android.app.Activity
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.solrilia.app.data.PlayRequest
import com.solrilia.app.settings.AspectMode
import com.solrilia.app.settings.ClockFormat
import com.solrilia.app.settings.DecodeMode
import com.solrilia.app.settings.PlayerOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Builds every player object from remembered values, so recomposition with unchanged keys reuses
 * the same player. Position reports and errors leave only through the two callbacks.
 */
@androidx.media3.common.util.UnstableApi
@Composable
fun StreamPlayerView(
    request: PlayRequest,
    fallback: PlayRequest? = null,
    options: PlayerOptions = PlayerOptions(),
    modifier: Modifier = Modifier,
    useController: Boolean = true,
    onError: (String) -> Unit = {},
    onPositionTick: (stableId: String, positionMs: Long, durationMs: Long) -> Unit = { _, _, _ -> },
) {
    val context = LocalContext.current
    // Cross-protocol redirects let an http URL redirect to https and back. Headers are set only
    // when non-empty here, but preparePlayer later overwrites both agent and headers on this same
    // factory instance.
    val httpFactory = remember(request.userAgent, request.headers, options.connectTimeoutMs, options.readTimeoutMs) {
        DefaultHttpDataSource.Factory()
            .setUserAgent(request.userAgent ?: DEFAULT_USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(options.connectTimeoutMs)
            .setReadTimeoutMs(options.readTimeoutMs)
            .apply { if (request.headers.isNotEmpty()) setDefaultRequestProperties(request.headers) }
    }
    // Buffer example: a bufferMinMs of 4000 gives a 2000 ms start threshold and a 4000 ms rebuffer
    // threshold. A bufferMinMs of 600 is raised to 1000, with thresholds of 500 and 1000, so
    // playback never waits on a near-zero buffer.
    val loadControl = remember(options.bufferMinMs, options.bufferMaxMs) {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                options.bufferMinMs.coerceAtLeast(1_000),
                options.bufferMaxMs,
                (options.bufferMinMs / 2).coerceAtLeast(500),
                options.bufferMinMs.coerceAtLeast(1_000),
            )
            .build()
    }
    // One selector per player, since releasing a player also releases its selector: a new one comes
    // with a new decode mode and with each request, whose effect releases the player it used. It
    // starts with no preferred audio language.
    val trackSelector = remember(options.decodeMode, request.url, fallback?.url, options.startPositionMs) {
        DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguage(null)
                    .build()
            )
        }
    }
    // Keyed only on the selector, so the player is rebuilt exactly when the selector is. It keeps
    // the load control and HTTP factory it was built with, so a change to buffer or timeout
    // options alone reaches playback only with the next new selector.
    val player = remember(trackSelector) {
        val renderersFactory = DefaultRenderersFactory(context).apply {
            // With decoder fallback on, a decoder that fails to initialise lets the next capable
            // decoder be tried instead of failing playback.
            setEnableDecoderFallback(true)
            setExtensionRendererMode(
                when (options.decodeMode) {
                    DecodeMode.HARDWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                    DecodeMode.SOFTWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                    DecodeMode.AUTO -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                }
            )
        }
        ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
            .apply {
                if (options.volumeBoost) volume = 1f
            }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Pauses but never releases. Release belongs to the preparation effect below, which is keyed
    // on the same player.
    DisposableEffect(player, lifecycleOwner) {
        // Remembers whether playback was wanted when the screen stopped, so it resumes on start.
        var shouldResumeOnStart = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Either flag counts, so a player that was buffering with playWhenReady set
                    // also resumes, not only one that was audibly playing.
                    shouldResumeOnStart = player.playWhenReady || player.isPlaying
                    player.playWhenReady = false
                    player.pause()
                }
                Lifecycle.Event.ON_START -> {
                    if (shouldResumeOnStart) {
                        player.playWhenReady = true
                        player.play()
                        shouldResumeOnStart = false
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            player.playWhenReady = false
            player.pause()
        }
    }

    // The selector shares these URL and start-position keys, so any change here also brings a new
    // player, and this effect's dispose releases the old one.
    DisposableEffect(player, request.url, fallback?.url, options.startPositionMs) {
        var usedFallback = false

        // Runs for the request and at most once more for the fallback, reusing the same player,
        // since setMediaSource replaces whatever source was set before.
        fun preparePlayer(source: PlayRequest) {
            val url = source.url
            // Each source is fetched with its own user agent and headers, so a fallback gets its own.
            httpFactory.setUserAgent(source.userAgent ?: DEFAULT_USER_AGENT).setDefaultRequestProperties(source.headers)
            val mediaItem = MediaItem.Builder().setUri(url).apply {
                when {
                    url.lowercase().contains(".m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    url.lowercase().contains(".mpd") -> setMimeType(MimeTypes.APPLICATION_MPD)
                }
            }.build()

            val mediaSource = when {
                url.lowercase().contains(".m3u8") ->
                    HlsMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
                url.lowercase().contains(".mpd") ->
                    DashMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
                else ->
                    ProgressiveMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
            }

            player.setMediaSource(mediaSource)
            player.prepare()
            // The seek is issued after prepare, and a start position of 0 or below leaves playback
            // at the default start.
            if (options.startPositionMs > 0) {
                player.seekTo(options.startPositionMs)
            }
            // Starts playing only if the screen is at least STARTED, so preparing while in the
            // background stays silent.
            player.playWhenReady = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            applyPreferredTracks(player, trackSelector, options)
        }

        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Example: if the request fails, the fallback with a different URL is prepared. If
                // that fails too, usedFallback is set and onError fires. A fallback with the same
                // URL as the request is never tried.
                if (!usedFallback && fallback != null && fallback.url != request.url) {
                    usedFallback = true
                    preparePlayer(fallback)
                } else {
                    // Falls back to a fixed text when the exception carries no message.
                    onError(error.message ?: "Playback error")
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                applyPreferredTracks(player, trackSelector, options)
            }
        }
        player.addListener(listener)
        preparePlayer(request)
        onDispose {
            // Options take priority over the request for the id. Reporting happens before release
            // while the position is still readable, and an unknown duration, which Media3 gives as
            // a negative constant, is sent as 0.
            val id = options.contentId.ifBlank { request.contentId }
            if (id.isNotBlank()) {
                onPositionTick(id, player.currentPosition, player.duration.coerceAtLeast(0))
            }
            player.removeListener(listener)
            player.release()
        }
    }

    // Restarts when the player, URL or id changes and is cancelled when the composable leaves. The
    // first report comes eight seconds in, and the final one comes from the dispose above.
    LaunchedEffect(player, request.url, options.contentId) {
        val stableId = options.contentId.ifBlank { request.contentId }
        if (stableId.isBlank()) return@LaunchedEffect
        while (true) {
            delay(8_000L)
            onPositionTick(stableId, player.currentPosition, player.duration.coerceAtLeast(0))
        }
    }

    // factory runs once per view, while update copies the current player and options on each
    // recomposition so a rebuilt player is attached to the existing view.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.useController = useController
                resizeMode = aspectToResize(options.aspectRatio)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                this.player = player
                keepScreenOn = options.keepScreenOn
                isFocusable = true
                isFocusableInTouchMode = true
                // Child views such as the controller get focus first, and the player view itself
                // takes focus only when none of them does.
                descendantFocusability = FrameLayout.FOCUS_AFTER_DESCENDANTS
                requestFocus()
            }
        },
        update = {
            it.player = player
            it.useController = useController
            it.resizeMode = aspectToResize(options.aspectRatio)
            it.keepScreenOn = options.keepScreenOn
        },
    )
}

/**
 * Text tracks are disabled for "off" or blank, enabled without a language for "auto", and any
 * other value becomes the preferred language with text enabled. Audio is set only for a value that
 * is neither blank nor "auto", otherwise the selector keeps its earlier audio preference. Input is
 * trimmed and lowercased, so " EN " becomes "en".
 */
@androidx.media3.common.util.UnstableApi
private fun applyPreferredTracks(
    player: ExoPlayer,
    selector: DefaultTrackSelector,
    options: PlayerOptions,
) {
    val sub = options.preferredSubtitleLang.trim().lowercase()
    val audio = options.preferredAudioLang.trim().lowercase()
    val params = selector.buildUponParameters()

    when {
        sub == "off" || sub.isBlank() ->
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        sub == "auto" ->
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        else -> {
            params.setPreferredTextLanguage(sub)
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        }
    }
    if (audio.isNotBlank() && audio != "auto") {
        params.setPreferredAudioLanguage(audio)
    }
    selector.setParameters(params.build())
    player.trackSelectionParameters = player.trackSelectionParameters
}

/**
 * The app's names differ from Media3's: FILL and ZOOM both crop to fill the view, while STRETCH
 * maps to Media3's FILL, which distorts the picture to the view's shape.
 */
@androidx.media3.common.util.UnstableApi
private fun aspectToResize(mode: AspectMode): Int = when (mode) {
    AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    AspectMode.FILL, AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    AspectMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
}

/**
 * Fills the screen with black behind the player, routes system back to onBack and keeps the screen
 * awake while keepScreenOn is set.
 */
@androidx.media3.common.util.UnstableApi
@Composable
fun PlayerScreen(
    request: PlayRequest,
    fallback: PlayRequest? = null,
    options: PlayerOptions = PlayerOptions(),
    overlayMessage: String? = null,
    onBack: () -> Unit,
    onError: (String) -> Unit = {},
    onPositionTick: (stableId: String, positionMs: Long, durationMs: Long) -> Unit = { _, _, _ -> },
) {
    val context = LocalContext.current
    // Formatted once at first composition, even when the clock is hidden. Later updates come only
    // from the effect below.
    var clock by remember { mutableStateOf(formatNow(options.clockFormat)) }

    BackHandler(onBack = onBack)

    // A change of format restarts the loop and updates the text at once. With a 15-second
    // interval, the shown minute can lag the real one by up to 15 seconds.
    LaunchedEffect(options.showClock, options.clockFormat) {
        if (!options.showClock) return@LaunchedEffect
        while (true) {
            clock = formatNow(options.clockFormat)
            delay(15_000)
        }
    }

    DisposableEffect(options.keepScreenOn) {
        // Null when the context is not an Activity, in which case no flag is set.
        val window = (context as? Activity)?.window
        if (options.keepScreenOn && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Clears the flag whenever the key changes or the screen leaves, whether or not this
        // effect set it.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        StreamPlayerView(
            request = request,
            fallback = fallback,
            options = options,
            modifier = Modifier.fillMaxSize(),
            useController = true,
            onError = onError,
            onPositionTick = onPositionTick,
        )
        if (options.showClock) {
            Text(
                text = clock,
                modifier = Modifier
                    .statusBarsPadding()
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
            )
        }
        // Shown only for a non-blank message, at the bottom over the player.
        if (!overlayMessage.isNullOrBlank()) {
            Text(
                text = overlayMessage,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Sent whenever a request carries no user agent of its own.
 */
private const val DEFAULT_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36"

private fun formatNow(format: ClockFormat): String {
    // H12 gives text such as "3:05 PM", and every other format gives 24-hour "15:05". The default
    // locale sets the AM/PM marker.
    val pattern = if (format == ClockFormat.H12) "h:mm a" else "HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
}
