package com.solrilia.app.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.PlayRequest
import com.solrilia.app.data.TorboxApi
import com.solrilia.app.settings.PlayerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow(run {
        val saved = settingsStore.load()
        UiState(
            settings = saved,
            panelUrl = saved.panelUrlNormalized,
            continueList = watchHistory.list(),
        )
    })

    val state: StateFlow<UiState> = _state

    /**
     * Read once at construction, so later settings changes don't reach the API clients built from
     * it.
     */
    internal val panelUrl: String = settingsStore.load().panelUrlNormalized

    /** TorBox progress poll loop (see startTorboxPolling). */
    private var torboxPollJob: Job? = null
    /** Give up polling after this long. */
    private val torboxPollTimeoutMs = 10 * 60_000L

    // ---------------------------------------------------------------------------
    // TorBox on-demand stream flow
    // ---------------------------------------------------------------------------

    /** Play the TorBox result as soon as polling reports it ready. */
    private var torboxAutoPlay = false
    private var torboxFallbackAttempted = false

    private var torboxWatchJob: Job? = null
    internal var torboxWatchTitle: String = ""
    private var torboxWatchTorrentId: Long = 0
    private var torboxWatchFile: String = ""
    internal var torboxPickSeason: Int = 0
    internal var torboxPickEpisode: Int = 0

    /** Re-runs the TorBox watch check every 20s while the job is active; failures are ignored. */
    private fun startTorboxWatch() {
        // Only one watch loop runs at a time; starting again replaces the old one.
        torboxWatchJob?.cancel()
        // Snapshot the fields now so the running loop keeps the values from this start, even if
        // they are reassigned later.
        val t = torboxWatchTitle
        val s = torboxPickSeason
        val ep = torboxPickEpisode
        val tid = torboxWatchTorrentId
        val fname = torboxWatchFile
        torboxWatchJob = viewModelScope.launch {
            val api = TorboxApi(panelUrl)
            while (isActive) {
                // Errors are swallowed so one failed check doesn't end the loop. A cancellation
                // caught here still ends it at the next delay.
                runCatching { withContext(Dispatchers.IO) { runTorboxWatch(api, t, s, ep, tid, fname) } }
                delay(20_000)
            }
        }
    }

    /** Polls [torrentId]'s status every 4s and stores it as torboxResult; once it is
     *  ready, plays it if auto-play is on. Stops on timeout or error. */
    private fun startTorboxPolling(torrentId: Long) {
        if (torrentId <= 0) return
        torboxPollJob = viewModelScope.launch {
            val api = TorboxApi(panelUrl)
            val timeoutAt = System.currentTimeMillis() + torboxPollTimeoutMs
            while (isActive) {
                // The wait comes before each check, so the first status request goes out 4s after
                // start. The deadline is tested after each wait: 600000 ms / 4000 ms is about 150
                // checks at most.
                delay(4_000)
                if (System.currentTimeMillis() >= timeoutAt) {
                    val timeout = "Still caching after 10 minutes — TorBox may not have this torrent. Try a different link."
                    _state.update { it.copy(searchTorboxError = timeout, torboxError = timeout, searchTorboxStatus = null) }
                    return@launch
                }
                try {
                    val result = withContext(Dispatchers.IO) {
                        fetchTorboxStatus(api, torrentId, this@AppViewModel)
                    }
                    _state.update {
                        // The status text is only rewritten while waiting to auto-play. For
                        // example, progress 0.425 shows " 42%", and 0 shows no percentage. The
                        // clamp keeps out-of-range progress within 0–100.
                        val status = if (!result.isReady() && torboxAutoPlay) {
                            val pct = (100 * result.progress).toInt().coerceIn(0, 100)
                            "Caching on TorBox…" + (if (pct > 0) " $pct%" else "")
                        } else {
                            it.searchTorboxStatus
                        }
                        it.copy(
                            torboxResult = result,
                            searchTorboxStatus = status,
                        )
                    }
                    // Once ready, polling stops whether or not auto-play is on.
                    if (result.isReady()) {
                        if (torboxAutoPlay) playTorboxResult()
                        return@launch
                    }
                } catch (t: Exception) {
                    _state.update {
                        it.copy(
                            searchTorboxError = publicError(t, "TorBox status failed"),
                            torboxError = publicError(t, "TorBox status failed"),
                            searchTorboxStatus = null,
                        )
                    }
                    return@launch
                }
            }
        }
    }

    /** Stop polling and clear the TorBox state. */
    fun cancelTorbox() {
        torboxPollJob?.cancel()
        torboxAutoPlay = false
        _state.update {
            it.copy(
                isTorboxChecking = false,
                searchTorboxError = null,
                torboxResult = null,
                searchTorboxStatus = null,
            )
        }
    }

    /** Hand the torbox CDN URL to the in-app player as a normal stream. */
    fun playTorboxResult() {
        val r = _state.value.torboxResult ?: return
        if (!r.isReady()) return
        torboxFallbackAttempted = true
        // An existing watch title wins over the result's name. It is stored so the watch loop uses
        // it.
        val display = torboxWatchTitle.ifBlank { r.displayName }
        torboxWatchTitle = display
        torboxWatchTorrentId = r.torrentId
        torboxWatchFile = r.fileName.ifBlank { r.name }
        val request = PlayRequest(
            title = display,
            url = r.streamUrl,
            contentId = "torbox:${r.torrentId}",
        )
        val opts = PlayerOptions.from(_state.value.settings, contentId = request.contentId)
        _state.update {
            it.copy(
                screen = AppRoute.Player,
                player = PlayerState(request, null, opts),
                playerError = null,
                searchTorboxStatus = null,
            )
        }
        // Started after the fields above are set, since the loop snapshots them when it starts.
        startTorboxWatch()
    }

    internal fun deviceKey(): String {
        // A null or blank ANDROID_ID falls back to "android-" plus the model, which is shared by
        // every device of that model.
        val id = Settings.Secure.getString(
            getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID,
        )?.ifBlank { null } ?: ("android-" + Build.MODEL)
        return id
    }

    internal fun deviceLabel(): String {
        val ctx = getApplication<Application>()
        // Reading device_name may throw; fall back to the model name / "Fire TV" instead.
        return runCatching {
            Settings.Global.getString(ctx.contentResolver, "device_name")
        }.getOrNull()?.ifBlank { null }
            ?: Build.MODEL.ifBlank { "Fire TV" }
    }
}
