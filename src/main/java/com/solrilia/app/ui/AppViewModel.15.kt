package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.BootstrapResponse
import com.solrilia.app.data.Channel
import com.solrilia.app.data.EpgNowNext
import com.solrilia.app.data.EpgProgramme
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.ui.screens.AppSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SettingsStore(app)
    private val media = MediaRepository()
    private val _state = MutableStateFlow(UiState())
    private fun ensureEpg(channel: Channel) {
        val existing = _state.value.epgByChannelId[channel.id]
        if (existing?.now != null) return
        viewModelScope.launch(Dispatchers.IO) {
            val raw = media.loadShortEpg(channel.id)
            val mapped = applyEpgOffset(mapOf(channel.id to raw), _state.value.settings.epgOffsetMinutes)
            val epg = mapped[channel.id] ?: EpgNowNext()
            _state.update { it.copy(epgByChannelId = it.epgByChannelId + (channel.id to epg)) }
        }
    }

    private fun applyEpgOffset(raw: Map<String, EpgNowNext>, offsetMinutes: Int): Map<String, EpgNowNext> {
        if (offsetMinutes == 0) return raw
        val shiftMs = offsetMinutes * 60_000L
        fun shiftProgramme(p: EpgProgramme?): EpgProgramme? = p?.copy(
            startMs = if (p.startMs > 0L) p.startMs + shiftMs else p.startMs,
            endMs = if (p.endMs > 0L) p.endMs + shiftMs else p.endMs
        )
        return raw.mapValues { (_, nn) ->
            EpgNowNext(
                now = shiftProgramme(nn.now),
                next = shiftProgramme(nn.next)
            )
        }
    }

    private fun filteredChannels(channels: List<Channel>): List<Channel> {
        val s = _state.value.settings
        var filtered = channels
        if (s.favoritesOnly || _state.value.section == AppSection.MyList) {
            filtered = filtered.filter { it.id in s.favoriteChannelIds }
        }
        return filtered
    }
    private fun applyChannelFilters(channels: List<Channel>) {
        val filtered = filteredChannels(channels)
        _state.update { it.copy(filteredChannels = filtered) }
    }

    private fun applyVodFilters(items: List<VodItem>): List<VodItem> {
        val s = _state.value.settings
        var filtered = media.sortVod(items, s.vodSort)
        if (s.hideWatched) {
            filtered = filtered.filterNot { store.isWatched("" + it.id) }
        }
        _state.update { it.copy(vodItems = filtered) }
        return filtered
    }

    // A category counts as locked when the parental PIN is on and its id or name contains an adult keyword.
    private fun isCategoryLocked(categoryId: String): Boolean {
        if (!_state.value.settings.parentalPinEnabled) return false
        val categoryName = _state.value.categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
        val text = "$categoryId $categoryName".lowercase()
        return listOf("adult", "xxx", "18+", "porn", "erotic").any { text.contains(it) }
    }

    // Plays the following episode once the current one has been marked watched.
    private fun maybeAutoNextEpisode() {
        val s = _state.value
        if (!s.settings.autoPlayNextEpisode) return
        val key = s.player?.options?.contentId.orEmpty()
        if (!key.startsWith("")) return
        val currentId = key.removePrefix("")
        val list = s.episodes
        val idx = list.indexOfFirst { it.id == currentId }
        if (idx < 0 || idx >= list.lastIndex) return
        val next = list[idx + 1]
        val watched = store.isWatched(key)
        if (watched) playEpisode(next)
    }
    companion object {
        private data class UpdateInfo(val latest: String, val url: String, val available: Boolean)

        private fun extractUpdateInfo(bootstrap: BootstrapResponse): UpdateInfo {
            val system = bootstrap.system
            var latest = system?.latestAppVersion?.trim().orEmpty()
            if (latest.isBlank()) latest = system?.minAppVersion?.trim().orEmpty()
            val rawUrl = system?.updateUrlAndroid?.trim().orEmpty().let { url ->
                if (url.isBlank()) return@let ""
                if (latest.isBlank() || url.contains("")) return@let url
                if (url.contains('?')) url + "" + latest else url + "" + latest
            }
            val available = rawUrl.isNotBlank() && (latest.isBlank() || isRemoteNewer(latest, "1.0.26"))
            return UpdateInfo(latest = latest, url = rawUrl, available = available)
        }

        fun isRemoteNewer(remote: String, local: String): Boolean {
            fun parts(v: String) = v.trim().removePrefix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
            val r = parts(remote)
            val l = parts(local)
            val n = maxOf(r.size, l.size)
            for (i in 0 until n) {
                val rv = r.getOrElse(i) { 0 }
                val lv = l.getOrElse(i) { 0 }
                if (rv != lv) return rv > lv
            }
            return false
        }

        fun Throwable.publicError(fallback: String): String = sanitizeText(message.orEmpty()).ifBlank { fallback }

        fun sanitizeText(raw: String): String {
            if (raw.isBlank()) return ""
            // Remove URLs and host-related words from the text.
            var s = raw
            s = s.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex(""), "")
            s = s.replace(Regex("(?i)\\b(dns|host|hostname|server|portal|endpoint|m3u)\\b[:\\s]*"), "")
            return s.trim().trim(*charArrayOf())
        }
    }
}
