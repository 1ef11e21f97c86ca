/*
 * Wraps a portal's player_api.php endpoint and its stream URL scheme. It builds every request from
 * one root plus URL-encoded credentials, fetches JSON through Http, and maps categories, live
 * channels, movies, series and episodes into the app's model types. Guide data comes from two
 * sources. One is per-channel get_short_epg or get_simple_data_table calls, whose loosely shaped
 * replies are unwrapped by extractEpgArray and parseRawEpg. The other is a full XMLTV guide that
 * ensureXmltvIndex downloads, parses and caches. The single and bulk EPG loaders combine the
 * cached index and the per-channel calls in different orders, and the bulk loaders hand partial
 * maps to onChunk as each part completes. The cached index and its load time are shared state,
 * written together under xmltvLock and read without it through @Volatile.
 */
package com.solrilia.app.data

import android.util.Log
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one account's connection details. epgUrl, when not blank, is the first guide source
 * ensureXmltvIndex tries, and it may contain {username}/{password} style placeholders.
 */
class XtreamApi(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val epgUrl: String = ""
) {
    /**
     * Computed once at construction. Every request and stream URL below is built as "$root/" plus
     * a path, so all of them depend on what normalizeBaseUrl returns.
     */
    private val root = normalizeBaseUrl(baseUrl)
    /**
     * The encoded forms go into both query strings and path segments. The raw values are kept for
     * resolveEpgUrl's placeholder substitution and its blank-user check.
     */
    private val encodedUser = enc(username)
    private val encodedPass = enc(password)
    private val rawUser = username
    private val rawPass = password

    /**
     * The parsed XMLTV guide. Null means it was never loaded or was cleared, while
     * GuideIndex.EMPTY marks a failed load that ensureXmltvIndex retries once it is 90 seconds
     * old.
     */
    @Volatile
    private var xmltvIndex: XmltvParser.GuideIndex? = null
    /**
     * Guards the paired writes of xmltvIndex and xmltvLoadedAtMs, so a reader never sees a new
     * index with an old timestamp written by another store.
     */
    private val xmltvLock = Any()
    @Volatile
    private var xmltvLoadedAtMs = 0L
    /**
     * Extra guide URLs tried after the configured epgUrl and before the xmltv.php defaults.
     */
    private var discoveredEpgUrls: List<String> = emptyList()

    /**
     * With no action this is the bare login call that authenticate uses. extra is appended as is,
     * so callers start it with '&' and encode its values. Example: api("get_live_streams",
     * "&category_id=5") gives
     * root/player_api.php?username=u&password=p&action=get_live_streams&category_id=5.
     */
    private fun api(action: String? = null, extra: String = ""): String {
        var url = "$root/player_api.php?username=$encodedUser&password=$encodedPass"
        if (!action.isNullOrBlank()) url += "&action=$action$extra"
        return url
    }

    /**
     * A reply without a user_info object throws. The account is rejected when auth is "0", when
     * status is Disabled, Expired or Banned (case-insensitive), or when username, auth and status
     * are all blank.
     */
    suspend fun authenticate(): AccountInfo {
        val json = Http.getJsonObject(api())
        val userInfo = json.optJSONObject("user_info")
            ?: throw IllegalStateException("Invalid portal response (no user_info)")
        val auth = optStr(userInfo, "auth")
        val status = optStr(userInfo, "status")
        if (auth == "0" || status.equals("Disabled", true) ||
            status.equals("Expired", true) || status.equals("Banned", true)
        ) {
            // The portal's own message is preferred; otherwise the status is put into the text,
            // for example "Login failed (Expired)".
            val msg = optStr(userInfo, "message").ifBlank { "Login failed ($status)" }
            throw IllegalStateException(msg.ifBlank { "Invalid credentials or expired account" })
        }
        if (optStr(userInfo, "username").isBlank() && auth.isBlank() && status.isBlank()) {
            throw IllegalStateException("Invalid credentials")
        }
        // Blank fields fall back: username to the constructor value and status to "Active". The
        // connection counts stay the portal's raw strings.
        return AccountInfo(
            username = optStr(userInfo, "username").ifBlank { username },
            status = status.ifBlank { "Active" },
            expDate = optStr(userInfo, "exp_date").ifBlank { optStr(userInfo, "exp_date") },
            activeCons = optStr(userInfo, "active_cons"),
            maxConnections = optStr(userInfo, "max_connections"),
            message = optStr(userInfo, "message")
        )
    }

    suspend fun liveCategories(): List<Category> =
        parseCategories(Http.getJsonArray(api("get_live_categories")))

    /**
     * A null, blank or "all" categoryId requests every stream; any other id is URL-encoded into
     * category_id. vodStreams and seriesList follow the same rule.
     */
    suspend fun liveStreams(categoryId: String? = null): List<Channel> {
        val url = if (categoryId.isNullOrBlank() || categoryId == "all") api("get_live_streams")
        else api("get_live_streams", "&category_id=${enc(categoryId)}")
        return parseLive(Http.getJsonArray(url))
    }

    suspend fun vodCategories(): List<Category> =
        parseCategories(Http.getJsonArray(api("get_vod_categories")))

    suspend fun vodStreams(categoryId: String? = null): List<VodItem> {
        val url = if (categoryId.isNullOrBlank() || categoryId == "all") api("get_vod_streams")
        else api("get_vod_streams", "&category_id=${enc(categoryId)}")
        return parseVod(Http.getJsonArray(url))
    }

    suspend fun seriesCategories(): List<Category> =
        parseCategories(Http.getJsonArray(api("get_series_categories")))

    suspend fun seriesList(categoryId: String? = null): List<SeriesItem> {
        val url = if (categoryId.isNullOrBlank() || categoryId == "all") api("get_series")
        else api("get_series", "&category_id=${enc(categoryId)}")
        return parseSeries(Http.getJsonArray(url))
    }

    /**
     * get_series_info returns episodes as an object keyed by season. Each season's array is
     * flattened into one list, which is then sorted by season and episode number rather than
     * relying on the key order of the JSON object.
     */
    suspend fun seriesEpisodes(seriesId: String): List<Episode> {
        val json = Http.getJsonObject(api("get_series_info", "&series_id=${enc(seriesId)}"))
        val episodes = json.optJSONObject("episodes") ?: return emptyList()
        val out = mutableListOf<Episode>()
        for (seasonKey in episodes.keys()) {
            val list = episodes.optJSONArray(seasonKey) ?: continue
            for (i in 0 until list.length()) {
                val e = list.optJSONObject(i) ?: continue
                val id = optId(e, "id")
                // A missing extension defaults to mp4 and is used both in the model and in the
                // playback URL.
                val ext = optStr(e, "container_extension").ifBlank { "mp4" }
                out.add(
                    Episode(
                        id = id,
                        title = optStr(e, "title").ifBlank {
                            "S${optStr(e, "season")}E${optStr(e, "episode_num")}"
                        },
                        season = e.optInt("season", seasonKey.toIntOrNull() ?: 1),
                        episodeNum = e.optInt("episode_num", i + 1),
                        containerExtension = ext,
                        streamUrl = seriesUrl(id, ext)
                    )
                )
            }
        }
        return out.sortedWith(compareBy({ it.season }, { it.episodeNum }))
    }

    /**
     * Path-style live URL. A leading dot in the extension is dropped, so ".m3u8" and "m3u8" give
     * the same result. streamId is inserted without encoding.
     */
    fun liveUrl(streamId: String, extension: String = "m3u8"): String {
        val ext = extension.removePrefix(".")
        return "$root/live/$encodedUser/$encodedPass/$streamId.$ext"
    }

    /** Catchup / timeshift for archive-enabled streams. */
    fun catchupUrl(streamId: String, startMs: Long, durationMin: Int, extension: String = "ts"): String {
        // Duration is clamped to 1..1440 minutes, so 0 becomes 1 and 2000 becomes 1440.
        val dur = durationMin.coerceIn(1, 24 * 60)
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. The start is written in the device's default zone as year-month-day, a colon,
        // then hour-minute.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getDefault()
        val start = fmt.format(startMs)
        val ext = extension.removePrefix(".")
        return "$root/timeshift/$encodedUser/$encodedPass/$dur/$start/$streamId.$ext"
    }

    /**
     * Query-string form of the same timeshift request. Here the start and the stream id are
     * URL-encoded because they become query parameters, and no extension is added.
     */
    fun catchupUrlAlt(streamId: String, startMs: Long, durationMin: Int): String {
        val dur = durationMin.coerceIn(1, 24 * 60)
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getDefault()
        val start = enc(fmt.format(startMs))
        return "$root/streaming/timeshift.php?username=$encodedUser&password=$encodedPass" +
            "&stream=${enc(streamId)}&start=$start&duration=$dur"
    }

    /**
     * Gives an empty pair when both identifiers are blank. Otherwise it prefers the per-channel
     * API and uses the XMLTV cache only when the API yields neither now nor next. It reads
     * whatever index is already cached and never starts a guide download.
     */
    suspend fun shortEpg(
        streamId: String,
        limit: Int = 4,
        epgChannelId: String = "",
        channelName: String = ""
    ): EpgNowNext {
        if (streamId.isBlank() && epgChannelId.isBlank()) {
            return EpgNowNext(null, null)
        }

        // 1) Xtream short EPG API
        val apiResult = shortEpgFromApiOnly(streamId, epgChannelId, limit)
        if (apiResult.now != null || apiResult.next != null) return apiResult

        // 2) Cached XMLTV guide fallback
        val fromGuide = fromXmltv(streamId, epgChannelId, channelName)
        if (fromGuide != null) return fromGuide

        // With both sources empty, the API's empty pair is returned rather than null.
        return apiResult
    }

    suspend fun shortEpg(channel: Channel, limit: Int = 4) =
        shortEpg(channel.id, limit, channel.epgChannelId, channel.name)

    /** Recently aired programmes on this channel (for catch-up when archive is on). */
    suspend fun archiveProgrammes(channel: Channel, limit: Int = 30): List<EpgProgramme> {
        // Tries the stream id, then the epg channel id, then get_simple_data_table with the stream
        // id, and stops at the first non-empty result.
        val now = System.currentTimeMillis()
        var rows = emptyList<RawEpg>()
        if (channel.id.isNotBlank()) {
            rows = fetchEpgListings("get_short_epg", channel.id, limit)
        }
        if (rows.isEmpty() && channel.epgChannelId.isNotBlank()) {
            rows = fetchEpgListings("get_short_epg", channel.epgChannelId, limit)
        }
        if (rows.isEmpty()) {
            rows = fetchEpgListings("get_simple_data_table", channel.id, limit)
        }
        // Any row whose start is below now passes, including rows with no start time (0). Rows are
        // then ordered newest first, rows with the same start and title are dropped after the
        // first, and the list is cut to limit.
        return rows.map { it.toProgramme() }
            .filter { prog ->
                prog.startMs in 1..(now - 1) || prog.endMs in 1..(now - 1) || prog.startMs < now
            }
            .sortedByDescending { it.startMs }
            .distinctBy { "${it.startMs}:${it.title}" }
            .take(limit)
    }

    /** Short EPG schedule for a channel (API first, then XMLTV). */
    suspend fun scheduleProgrammes(
        channel: Channel,
        limit: Int = 18
    ): List<EpgProgramme> {
        // Uses the same three-step lookup chain as archiveProgrammes.
        var rows = emptyList<RawEpg>()
        if (channel.id.isNotBlank()) {
            rows = fetchEpgListings("get_short_epg", channel.id, limit)
        }
        if (rows.isEmpty() && channel.epgChannelId.isNotBlank()) {
            rows = fetchEpgListings("get_short_epg", channel.epgChannelId, limit)
        }
        if (rows.isEmpty()) {
            rows = fetchEpgListings("get_simple_data_table", channel.id, limit)
        }
        // Rows with neither a start nor an end time are dropped, and the rest are ordered oldest
        // first before duplicates by start and title are removed.
        val fromApi = rows.map { it.toProgramme() }
            .filter { it.startMs > 0L || it.endMs > 0L }
            .sortedBy { it.startMs }
            .distinctBy { "${it.startMs}:${it.title}" }
        // Two or more timed rows count as a usable schedule. With fewer, a non-empty cached XMLTV
        // list wins, and the API's zero or one row is the last resort.
        if (fromApi.size >= 2) return fromApi.take(limit)

        val fromGuide = fromXmltvList(channel.id, channel.epgChannelId, channel.name)
        if (fromGuide.isNotEmpty()) return fromGuide.take(limit)
        return fromApi.take(limit)
    }

    /** Preload schedules for a channel list, using the XMLTV index when available. */
    suspend fun loadScheduleForChannels(
        channels: List<Channel>,
        limit: Int = 16,
        onChunk: suspend (Map<String, List<EpgProgramme>>) -> Unit = {}
    ): Map<String, List<EpgProgramme>> {
        // Only the first 30 channels are handled. Channels the cached index covers are reported
        // first in one chunk. The rest go through scheduleProgrammes six at a time, and each group
        // goes to onChunk as soon as it completes.
        if (channels.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, List<EpgProgramme>>()
        val targets = channels.take(30)

        // The volatile field is read once, so the check and every lookup use the same index even
        // if another thread clears or replaces it meanwhile.
        val index = xmltvIndex
        if (index != null && !index.isEmpty) {
            val fast = LinkedHashMap<String, List<EpgProgramme>>()
            for (ch in targets) {
                val list = fromXmltvList(ch.id, ch.epgChannelId, ch.name, index)
                if (list.isNotEmpty()) {
                    val trimmed = list.take(limit)
                    fast[ch.id] = trimmed
                    out[ch.id] = trimmed
                }
            }
            if (fast.isNotEmpty()) onChunk(fast)
        }

        // Channels that got no entry from the fast pass; the index path stores only non-empty
        // lists.
        val missing = targets.filter { out[it.id].isNullOrEmpty() }
        for (chunk in missing.chunked(6)) {
            val partial = LinkedHashMap<String, List<EpgProgramme>>()
            for (ch in chunk) {
                val list = scheduleProgrammes(ch, limit)
                // Empty lists are stored too, so the returned map has a key for every channel
                // fetched here. Channels sharing an id overwrite each other.
                partial[ch.id] = list
                out[ch.id] = list
            }
            onChunk(partial)
        }
        return out
    }

    /**
     * Looks up programmes by epg channel id, stream id and name via programmesFor. It drops
     * programmes that ended more than 30 minutes before now, keeps those with an unknown end (0),
     * and sorts by start. Example: at 10:00 a show ending 9:40 stays and one ending 9:20 is
     * dropped.
     */
    private fun fromXmltvList(
        streamId: String,
        epgChannelId: String,
        channelName: String = "",
        index: XmltvParser.GuideIndex? = xmltvIndex
    ): List<EpgProgramme> {
        val idx = index ?: return emptyList()
        if (idx.isEmpty) return emptyList()
        val now = System.currentTimeMillis()
        val list = idx.programmesFor(epgChannelId, streamId, channelName) ?: return emptyList()
        return list
            .filter { prog ->
                prog.endMs <= 0L || prog.endMs >= now - 30 * 60_000L
            }
            .sortedBy { it.startMs }
    }

    /**
     * Handles the first 40 channels. The cached index is read first, then the API is called in
     * groups of eight. If too few channels then have a current programme, the guide is loaded by
     * ensureXmltvIndex within a 15-second limit and used to fill the gaps.
     */
    suspend fun loadEpgForChannels(
        channels: List<Channel>,
        onChunk: suspend (Map<String, EpgNowNext>) -> Unit = {}
    ): Map<String, EpgNowNext> {
        if (channels.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, EpgNowNext>()
        val targets = channels.take(40)

        val index = xmltvIndex
        if (index != null && !index.isEmpty) {
            val fast = LinkedHashMap<String, EpgNowNext>()
            for (ch in targets) {
                val nn = fromXmltv(ch.id, ch.epgChannelId, ch.name, index) ?: continue
                // Only index hits with a current programme count. A result with only a next
                // programme goes through the API again.
                if (nn.now != null) {
                    fast[ch.id] = nn
                    out[ch.id] = nn
                }
            }
            if (fast.isNotEmpty()) onChunk(fast)
        }

        val missing = targets.filter { out[it.id]?.now == null }
        for (chunk in missing.chunked(8)) {
            val partial = LinkedHashMap<String, EpgNowNext>()
            for (ch in chunk) {
                // Uses the API-only path, not shortEpg, so the cached index is not consulted a
                // second time for these channels.
                val nn = shortEpgFromApiOnly(ch.id, ch.epgChannelId, 4)
                partial[ch.id] = nn
                out[ch.id] = nn
            }
            onChunk(partial)
        }

        val withNow = out.values.count { it.now != null }
        // The threshold is a fifth of the targets, at least one. With 40 targets it is 8; with 3
        // targets 3/5 is 0, which coerceAtLeast raises to 1.
        if (withNow < (targets.size / 5).coerceAtLeast(1)) {
            try {
                // Too few API hits: fill the gaps from the full XMLTV guide
                withTimeout(15000L) {
                    // Not forced, so a recent successful load, or a failed load under 90 seconds
                    // old, is reused without a new download.
                    val guide = ensureXmltvIndex()
                    val filled = LinkedHashMap<String, EpgNowNext>()
                    for (ch in targets) {
                        if (out[ch.id]?.now != null) continue
                        val nn = fromXmltv(ch.id, ch.epgChannelId, ch.name, guide) ?: continue
                        if (nn.now != null) {
                            filled[ch.id] = nn
                            out[ch.id] = nn
                        }
                    }
                    if (filled.isNotEmpty()) onChunk(filled)
                }
            } catch (_: Exception) {
                Log.w(TAG, "XMLTV skipped/timeout")
            }
        }
        Log.i(TAG, "EPG done: ${out.values.count { it.now != null }}/${targets.size}")

        return out
    }

    /**
     * The next ensureXmltvIndex call downloads again. Callers that already read the old index keep
     * using their copy.
     */
    fun clearEpgCache() {
        synchronized(xmltvLock) {
            xmltvIndex = null
            xmltvLoadedAtMs = 0L
        }
    }

    /**
     * The epg channel id is tried only if it differs from the stream id and is not the string
     * "null". The first non-empty row list decides the pair.
     */
    private suspend fun shortEpgFromApiOnly(
        streamId: String,
        epgChannelId: String,
        limit: Int
    ): EpgNowNext {
        if (streamId.isNotBlank()) {
            val rows = fetchEpgListings("get_short_epg", streamId, limit)
            if (rows.isNotEmpty()) return pickNowNext(rows)
        }
        if (epgChannelId.isNotBlank() &&
            !epgChannelId.equals("null", true) &&
            epgChannelId != streamId
        ) {
            val rows = fetchEpgListings("get_short_epg", epgChannelId, limit)
            if (rows.isNotEmpty()) return pickNowNext(rows)
        }
        return EpgNowNext(null, null)
    }

    /**
     * Gives null when no index is cached, the index is empty, or no programmes match. Otherwise
     * XmltvParser.nowNext picks the pair from the matched list.
     */
    internal fun fromXmltv(
        streamId: String,
        epgChannelId: String,
        channelName: String = "",
        index: XmltvParser.GuideIndex? = xmltvIndex
    ): EpgNowNext? {
        val idx = index ?: return null
        if (idx.isEmpty) return null
        val list = idx.programmesFor(epgChannelId, streamId, channelName) ?: return null
        return XmltvParser.nowNext(list)
    }

    /**
     * Load full XMLTV guide once (or when stale). Tries portal Guide URL first, then standard xmltv.php paths.
     * @param force bypass TTL and re-download
     */
    suspend fun ensureXmltvIndex(force: Boolean = false): XmltvParser.GuideIndex {
        // A cached index is reused while it is younger than three hours, or 90 seconds when it is
        // the empty marker of a failed load. A negative age, after a backward clock change, forces
        // a reload.
        val cached = xmltvIndex
        val age = System.currentTimeMillis() - xmltvLoadedAtMs
        if (!force && cached != null && age >= 0 && age < (if (cached.isEmpty) 90_000L else 3 * 60 * 60 * 1000L)) {
            return cached
        }

        // Candidate order: the resolved configured URL, any discovered URLs, then three xmltv.php
        // variants on the portal root.
        val candidates = mutableListOf<String>()
        if (epgUrl.isNotBlank()) candidates.add(resolveEpgUrl(epgUrl))
        candidates.addAll(discoveredEpgUrls)
        candidates.add("$root/xmltv.php?username=$encodedUser&password=$encodedPass&next=24")
        candidates.add("$root/xmltv.php?username=$encodedUser&password=$encodedPass")
        candidates.add("$root/xmltv.php?username=$encodedUser&password=$encodedPass&type=xmltv")

        // Duplicates and blanks are removed. Each URL is tried with the first two user agents, and
        // the first non-empty parse wins.
        for (url in candidates.distinct().filter { it.isNotBlank() }) {
            for (ua in EPG_USER_AGENTS.take(2)) {
                try {
                    val idx = Http.getStream(url, epgHeaders(ua)) { input ->
                        val peek = java.io.BufferedInputStream(input, 65536)
                        peek.mark(128)
                        val probe = ByteArray(96)
                        // A single read may return fewer than 96 bytes, but any prefix is enough
                        // to see the first non-space character.
                        val n = peek.read(probe)
                        peek.reset()
                        val head = if (n > 0) String(probe, 0, n, Charsets.UTF_8).trimStart() else ""
                        // A JSON body is an error reply, not a guide
                        if (head.startsWith("{") || head.startsWith("[")) XmltvParser.GuideIndex.EMPTY
                        else XmltvParser.parse(peek)
                    }
                    // An empty result, including a JSON error body, falls through to the next user
                    // agent or URL.
                    if (!idx.isEmpty) {
                        synchronized(xmltvLock) {
                            xmltvIndex = idx
                            xmltvLoadedAtMs = System.currentTimeMillis()
                        }
                        Log.i(TAG, "XMLTV ok channels=${idx.byChannelId.size}")
                        return idx
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.d(TAG, "XMLTV miss: ${e.message}")
                }
            }
        }

        // Every attempt failed. The empty marker is stored with a fresh timestamp, so calls in the
        // next 90 seconds get EMPTY without new downloads.
        return synchronized(xmltvLock) {
            xmltvIndex = XmltvParser.GuideIndex.EMPTY
            xmltvLoadedAtMs = System.currentTimeMillis()
            xmltvIndex ?: XmltvParser.GuideIndex.EMPTY
        }
    }

    /**
     * Placeholders are matched case-insensitively and replaced with encoded credentials.
     * Surrounding whitespace is trimmed first, and a blank input is returned as an empty string.
     */
    private fun resolveEpgUrl(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) return url
        url = url
            .replace("{username}", enc(rawUser), ignoreCase = true)
            .replace("{password}", enc(rawPass), ignoreCase = true)
            .replace("{user}", enc(rawUser), ignoreCase = true)
            .replace("{pass}", enc(rawPass), ignoreCase = true)
        // Credentials are appended only when the URL is on the portal's host and has no username
        // parameter. '&' is used if a query already exists, '?' otherwise.
        if (!url.contains("username=", ignoreCase = true) && rawUser.isNotBlank() &&
            url.toHttpUrlOrNull()?.host == root.toHttpUrlOrNull()?.host
        ) {
            // Example: on the portal host, a URL ending in epg.xml gets "?username=u&password=p",
            // while one ending in epg?x=1 gets "&username=u&password=p".
            val sep = if (url.contains("?")) "&" else "?"
            url += "${sep}username=$encodedUser&password=$encodedPass"
        }
        return url
    }

    /**
     * The first user agent is the default; ensureXmltvIndex passes each of its two tries
     * explicitly.
     */
    private fun epgHeaders(ua: String = EPG_USER_AGENTS.first()) = mapOf(
        "User-Agent" to ua,
        "Accept" to "*/*"
    )

    /**
     * The current row is the first one flagged now_playing, else the first whose time span
     * contains now, else row 0. The next row is the one after it in the order received. Example:
     * rows [A ended, B flagged, C] give now B and next C; with no flag and no current span they
     * give now A and next B.
     */
    private fun pickNowNext(programmes: List<RawEpg>): EpgNowNext {
        if (programmes.isEmpty()) return EpgNowNext(null, null)
        val nowIdx = programmes.indexOfFirst { it.nowPlaying }
            .takeIf { it >= 0 }
            ?: programmes.indexOfFirst { it.isLiveNow() }.takeIf { it >= 0 }
            ?: 0
        val now = programmes.getOrNull(nowIdx)
        val next = programmes.getOrNull(nowIdx + 1)
            ?: programmes.getOrNull(1)?.takeIf { nowIdx == 0 }
        return EpgNowNext(now?.toProgramme(), next?.toProgramme())
    }

    /**
     * All-digit ids are sent as they are and others are URL-encoded. The request is made first
     * with the limit, then without it if that reply was empty, unusable or failed. Errors are
     * logged, and an empty list comes back when both tries fail.
     */
    private suspend fun fetchEpgListings(
        action: String,
        streamId: String,
        limit: Int
    ): List<RawEpg> {
        val idEnc = if (streamId.all { it.isDigit() }) streamId else enc(streamId)
        val attempts = listOf(
            "&stream_id=$idEnc&limit=$limit",
            "&stream_id=$idEnc"
        )
        for (extra in attempts) {
            try {
                // A leading byte-order mark is removed, so the first-character checks in
                // extractEpgArray can see the bracket.
                val text = Http.getText(api(action, extra)).trim().removePrefix("\uFEFF")
                // Literal empty replies skip straight to the next form of the request.
                if (text.isBlank() || text == "[]" || text == "null" || text == "false") continue
                val listings = extractEpgArray(text)
                val parsed = parseRawEpg(listings)
                if (parsed.isNotEmpty()) return parsed
            } catch (e: Exception) {
                Log.d(TAG, "short EPG fail: ${e.message}")
            }
        }
        return emptyList()
    }

    /**
     * Accepts a bare array, or an object holding the rows under the first key present among
     * epg_listings, listings, data, result and programmes. An object with any numeric key is read
     * as an index-keyed array, and a single programme-like object becomes a one-element array. Any
     * parse error gives an empty array.
     */
    private fun extractEpgArray(text: String): JSONArray {
        if (text.isBlank() || text == "[]" || text == "null" || text == "{}" || text == "false") {
            return JSONArray()
        }
        return try {
            when {
                text.startsWith("[") -> JSONArray(text)
                text.startsWith("{") -> {
                    val obj = JSONObject(text)
                    when {
                        obj.has("epg_listings") -> jsonValueToArray(obj.opt("epg_listings"))
                        obj.has("listings") -> jsonValueToArray(obj.opt("listings"))
                        obj.has("data") -> jsonValueToArray(obj.opt("data"))
                        obj.has("result") -> jsonValueToArray(obj.opt("result"))
                        obj.has("programmes") -> jsonValueToArray(obj.opt("programmes"))
                        obj.keys().asSequence().any { it.toIntOrNull() != null } ->
                            jsonObjectValuesToArray(obj)
                        obj.has("title") || obj.has("start") || obj.has("start_timestamp") ->
                            JSONArray().put(obj)
                        else -> JSONArray()
                    }
                }
                else -> JSONArray()
            }
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /** epg_listings can be array, JSON string, or object keyed by index. */
    private fun jsonValueToArray(v: Any?): JSONArray = when (v) {
        null -> JSONArray()
        is JSONArray -> v
        is JSONObject -> {
            when {
                // An object with any numeric key is read as index-keyed rows; any other object is
                // taken as one row.
                v.keys().asSequence().any { it.toIntOrNull() != null } -> jsonObjectValuesToArray(v)
                else -> JSONArray().put(v)
            }
        }
        is String -> {
            // A string holding JSON is parsed again, but from an object only epg_listings is
            // unwrapped. Malformed JSON throws here, and extractEpgArray's catch turns that into
            // an empty array.
            val t = v.trim()
            when {
                t.isEmpty() || t == "[]" || t == "null" || t == "false" -> JSONArray()
                t.startsWith("[") -> JSONArray(t)
                t.startsWith("{") -> {
                    val o = JSONObject(t)
                    if (o.has("epg_listings")) jsonValueToArray(o.opt("epg_listings")) else JSONArray()
                }
                else -> JSONArray()
            }
        }
        else -> JSONArray()
    }

    private fun jsonObjectValuesToArray(obj: JSONObject): JSONArray {
        val out = JSONArray()
        // Keys are ordered numerically, not as text, and non-numeric keys go after all numeric
        // ones. Values that are not objects are dropped. Example: {"2":B,"10":C,"1":A,"x":5} gives
        // [A,B,C].
        obj.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.forEach { key ->
            when (val e = obj.opt(key)) {
                is JSONObject -> out.put(e)
                else -> {}
            }
        }
        return out
    }

    /**
     * Each field comes from the first non-blank value among several alternative keys, and both
     * text fields pass through decodeEpgField.
     */
    private fun parseRawEpg(arr: org.json.JSONArray): List<RawEpg> = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = decodeEpgField(
                optStr(o, "title").ifBlank { optStr(o, "name") }
                    .ifBlank { optStr(o, "programme") }
                    .ifBlank { optStr(o, "prog_title") }
            )
            val description = decodeEpgField(
                optStr(o, "description").ifBlank { optStr(o, "desc") }
                    .ifBlank { optStr(o, "plot") }
            )
            // firstNonBlank also skips the string "null", so a portal's "null" start moves on to
            // the next key.
            val startMs = parseEpgTime(
                firstNonBlank(
                    optStr(o, "start_timestamp"),
                    optStr(o, "start"),
                    optStr(o, "start_time"),
                    optStr(o, "time")
                )
            )
            val endMs = parseEpgTime(
                firstNonBlank(
                    optStr(o, "stop_timestamp"),
                    optStr(o, "end_timestamp"),
                    optStr(o, "end"),
                    optStr(o, "stop"),
                    optStr(o, "end_time")
                )
            )
            // now_playing may arrive as a number, a boolean, or the string "1" or "true".
            val nowPlaying = when (val np = o.opt("now_playing")) {
                is Number -> np.toInt() == 1
                is Boolean -> np
                is String -> np == "1" || np.equals("true", true)
                else -> false
            }
            // A row is kept if it has a title, any time, or the now_playing flag. Rows with none
            // of these carry nothing to show.
            if (title.isNotBlank() || startMs > 0 || endMs > 0 || nowPlaying) {
                add(RawEpg(title, description, startMs, endMs, nowPlaying))
            }
        }
    }

    private fun firstNonBlank(vararg values: String) =
        values.firstOrNull { it.isNotBlank() && it != "null" } ?: ""

    /**
     * Titles and descriptions that look like base64 are decoded as UTF-8; anything else is
     * returned trimmed.
     */
    private fun decodeEpgField(raw: String): String {
        if (raw.isBlank()) return ""
        val t = raw.trim()
        if (!looksLikeBase64(t)) return t
        return try {
            val bytes = android.util.Base64.decode(t, android.util.Base64.DEFAULT)
            // Decoded text that trims to blank falls back to the trimmed raw value, as does a
            // decode error. Bytes that are no UTF-8 text, or text with control characters, show
            // that the value was a plain word that only looked like base64.
            val text = Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
            if (text.any { it.isISOControl() && !it.isWhitespace() }) t else text.trim().ifBlank { t }
        } catch (_: Exception) {
            t
        }
    }

    /**
     * Needs at least 8 characters, no whitespace, only the base64 alphabet and at most two
     * trailing '='. A plain word such as "Football" also passes, which is why decodeEpgField
     * checks the decoded text.
     */
    private fun looksLikeBase64(s: String): Boolean {
        if (s.length < 4) return false
        val padded = if (s.length % 4 == 0) s else s + "=".repeat(4 - s.length % 4)
        if (s.any { it.isWhitespace() }) return false
        if (!s.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return false
        if (s.length < 8) return false
        return padded.length % 4 == 0
    }

    /**
     * Returns epoch milliseconds, or 0 when nothing matches. It tries XMLTV-style digit stamps
     * first, then plain integers, then formatted dates.
     */
    private fun parseEpgTime(raw: String): Long {
        if (raw.isBlank()) return 0L
        val s = raw.trim()

        // A yyyyMMddHHmmss prefix, with or without an offset after it, is handed to the XMLTV
        // parser. If that yields 0, an all-digit string still reaches the integer branch below.
        if (s.length >= 14 && s.take(14).all { it.isDigit() }) {
            val xmltv = XmltvParser.parseXmltvTime(s)
            if (xmltv > 0L) return xmltv
        }

        // Values below 10^10 are taken as seconds and scaled, while larger ones are already
        // milliseconds. Example: 1,500,000,000 becomes 1,500,000,000,000, and a 13-digit value is
        // used as is.
        s.toLongOrNull()?.let { sec ->
            return if (sec < 10_000_000_000L) sec * 1000L else sec
        }

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss"
        )
        // The first pattern that parses wins, so a string without a zone is read as UTC. For the
        // XXX pattern the offset in the string overrides the formatter's zone.
        val zones = listOf("UTC", java.util.TimeZone.getDefault().id)
        for (tz in zones) {
            for (pattern in patterns) {
                try {
                    val fmt = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                    fmt.timeZone = java.util.TimeZone.getTimeZone(tz)
                    // Lenient parsing rolls out-of-range fields over instead of failing.
                    // parse(String) also accepts a matching prefix and ignores any trailing text.
                    fmt.isLenient = true
                    fmt.parse(s)?.time?.let { return it }
                } catch (_: Exception) {
                }
            }
        }
        return 0L
    }

    /**
     * Same result as liveUrl(streamId, "ts").
     */
    fun liveUrlTs(streamId: String): String =
        "$root/live/$encodedUser/$encodedPass/$streamId.ts"

    /**
     * A blank or "." extension falls back to mp4. seriesUrl follows the same rule for episode ids.
     */
    fun movieUrl(streamId: String, extension: String): String {
        val ext = extension.removePrefix(".").ifBlank { "mp4" }
        return "$root/movie/$encodedUser/$encodedPass/$streamId.$ext"
    }

    fun seriesUrl(episodeId: String, extension: String): String {
        val ext = extension.removePrefix(".").ifBlank { "mp4" }
        return "$root/series/$encodedUser/$encodedPass/$episodeId.$ext"
    }

    /**
     * Entries without a category_id are skipped, and a blank name becomes "Category <id>".
     */
    private fun parseCategories(arr: org.json.JSONArray) = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optId(o, "category_id")
            val name = optStr(o, "category_name")
            if (id.isNotBlank()) add(Category(id, name.ifBlank { "Category $id" }))
        }
    }

    /**
     * Objects without a stream_id are skipped, and num falls back to the 1-based position in the
     * array.
     */
    private fun parseLive(arr: org.json.JSONArray) = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optId(o, "stream_id")
            if (id.isBlank()) continue
            add(
                Channel(
                    id = id,
                    name = optStr(o, "name").ifBlank { "Channel $id" },
                    logo = optStr(o, "stream_icon"),
                    categoryId = optId(o, "category_id"),
                    epgChannelId = optStr(o, "epg_channel_id").ifBlank {
                        optStr(o, "epg_id").ifBlank { optStr(o, "tvg_id") }
                    },
                    streamUrl = liveUrl(id),
                    num = o.optInt("num", i + 1),
                    tvArchive = o.optInt("tv_archive", 0) == 1 ||
                        optStr(o, "tv_archive").equals("1", true) ||
                        o.optBoolean("tv_archive", false),
                    tvArchiveDuration = o.optInt("tv_archive_duration", 0)
                        .coerceAtLeast(o.optInt("archive_duration", 0))
                )
            )
        }
    }

    /**
     * Reads at most the first 2500 entries of the array. rating falls back to rating_5based, and
     * the tmdb and imdb ids fall back to alternative keys.
     */
    private fun parseVod(arr: org.json.JSONArray) = buildList {
        val end = minOf(arr.length(), 2500)
        for (i in 0 until end) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optId(o, "stream_id")
            if (id.isBlank()) continue
            val ext = optStr(o, "container_extension").ifBlank { "mp4" }
            add(
                VodItem(
                    id = id,
                    title = optStr(o, "name").ifBlank { "Movie $id" },
                    poster = optStr(o, "stream_icon"),
                    plot = optStr(o, "plot"),
                    year = optStr(o, "year"),
                    rating = optStr(o, "rating").ifBlank { optStr(o, "rating_5based") },
                    genre = optStr(o, "genre"),
                    duration = optStr(o, "duration"),
                    categoryId = optId(o, "category_id"),
                    containerExtension = ext,
                    streamUrl = movieUrl(id, ext),
                    tmdbId = optId(o, "tmdb_id").ifBlank { optId(o, "tmdb") },
                    imdbId = optStr(o, "imdb_id").ifBlank { optStr(o, "imdbid") }
                )
            )
        }
    }

    /**
     * Also capped at 2500 entries. cover becomes the poster, and releaseDate is preferred over
     * year.
     */
    private fun parseSeries(arr: org.json.JSONArray) = buildList {
        val end = minOf(arr.length(), 2500)
        for (i in 0 until end) {
            val o = arr.optJSONObject(i) ?: continue
            val id = optId(o, "series_id")
            if (id.isBlank()) continue
            add(
                SeriesItem(
                    id = id,
                    title = optStr(o, "name").ifBlank { "Series $id" },
                    poster = optStr(o, "cover"),
                    plot = optStr(o, "plot"),
                    year = optStr(o, "releaseDate").ifBlank { optStr(o, "year") },
                    rating = optStr(o, "rating"),
                    genre = optStr(o, "genre"),
                    categoryId = optId(o, "category_id"),
                    tmdbId = optId(o, "tmdb_id").ifBlank { optId(o, "tmdb") },
                    imdbId = optStr(o, "imdb_id").ifBlank { optStr(o, "imdbid") }
                )
            )
        }
    }

    /**
     * An intermediate row between the raw JSON and EpgProgramme. It keeps the portal's now_playing
     * flag, which pickNowNext uses to choose the current row.
     */
    private data class RawEpg(
        val title: String,
        val description: String,
        val startMs: Long,
        val endMs: Long,
        val nowPlaying: Boolean
    ) {
        /**
         * With both times known, the start is inclusive and the end exclusive; otherwise the
         * portal's flag decides.
         */
        fun isLiveNow(now: Long = System.currentTimeMillis()): Boolean {
            if (startMs > 0 && endMs > 0) return now in startMs until endMs
            return nowPlaying
        }

        /**
         * A blank title is replaced with "No information".
         */
        fun toProgramme() = EpgProgramme(
            title = title.ifBlank { "No information" },
            description = description,
            startMs = startMs,
            endMs = endMs
        )
    }

    companion object {
        private const val TAG = "SolriLiaEPG"
        /**
         * ensureXmltvIndex tries only the first two agents, and the first is the default for
         * epgHeaders.
         */
        private val EPG_USER_AGENTS = listOf(
            "TiviMate/5.1.0",
            "IPTVSmartersPlayer",
            "XCIPTV",
            "Lavf/58.76.100",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
            "okhttp/4.12.0"
        )
    }
}
