/*
 * Calls a panel server's TorBox endpoints over HTTP and turns the JSON replies into result
 * objects. search sends a GET through its own longer-timeout client and parses hits plus season
 * and episode lists. resolveMagnet posts a magnet and pollStatus asks about a torrent id; both go
 * through execute and parse and return a TorboxResult. reportWatch posts a watch record and
 * ignores the reply. All four suspend calls run on Dispatchers.IO and build their URLs from
 * panelBaseUrl; the first three throw IllegalStateException on a non-2xx reply.
 */
package com.solrilia.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Human-readable byte size (e.g. "1.2 GB"). Returns an empty string for a
 * non-positive size.
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0) return ""
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until the value is below 1024 or the unit reaches TB, so larger sizes stay
    // in TB. For example, 1,500,000 bytes becomes 1464.8 KB, then 1.43 MB, and prints as "1.4 MB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // String.format uses the default locale, so the decimal separator may be a comma on some
    // devices.
    return "%.1f %s".format(value, units[unit])
}

class TorboxApi(private val panelBaseUrl: String) {

    /**
     * Content type for the JSON bodies posted by resolveMagnet and reportWatch.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** First http(s) URL from a JSON field (string or nested object). */
    private fun jsonHttpUrl(o: JSONObject, key: String): String {
        // A missing key and an explicit JSON null both give an empty string.
        if (!o.has(key) || o.isNull(key)) return ""
        when (val v = o.opt(key)) {
            is String -> if (v.startsWith("http", ignoreCase = true)) return v
            is JSONObject -> {
                // Keys inside a nested object are tried in this order, and the first value
                // starting with "http" wins.
                for (k in listOf("url", "download", "link", "stream", "data")) {
                    val s = optStr(v, k)
                    if (s.startsWith("http", ignoreCase = true)) return s
                }
            }
        }
        // Fallback when the value is neither an http-looking string nor an object holding one; any
        // other result becomes an empty string.
        val s = optStr(o, key)
        return if (s.startsWith("http", ignoreCase = true)) s else ""
    }

    /**
     * A missing status reads as "downloading". Ids or sizes that fail to parse as numbers become
     * 0, and a null or missing progress becomes 0.0.
     */
    private fun parse(body: String): TorboxResult {
        val o = JSONObject(body)
        return TorboxResult(
            status = o.optString("status", "downloading"),
            streamUrl = jsonHttpUrl(o, "streamUrl"),
            torrentId = optId(o, "torrentId").toLongOrNull() ?: 0L,
            fileId = optId(o, "fileId").toLongOrNull() ?: 0L,
            name = optStr(o, "name"),
            fileName = optStr(o, "fileName"),
            fileSize = optId(o, "fileSize").toLongOrNull() ?: 0L,
            downloadState = optStr(o, "downloadState"),
            progress = if (!o.isNull("progress")) o.optDouble("progress", 0.0) else 0.0,
        )
    }

    private fun execute(request: Request): TorboxResult {
        // use closes the response even when the status check throws. This call blocks, so callers
        // wrap it in Dispatchers.IO.
        Http.client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The error body is parsed inside runCatching, so a non-JSON error page falls back
                // to the generic message with the HTTP code.
                val msg = runCatching { optStr(JSONObject(raw), "error") }.getOrNull()
                throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "TorBox request failed (${resp.code})")
            }
            return parse(raw)
        }
    }

    suspend fun search(
        query: String,
        year: String = "",
        type: String = "",
        season: Int = 0,
        episode: Int = 0,
        tmdbId: String = "",
        imdbId: String = "",
    ): TorboxSearchResponse = withContext(Dispatchers.IO) {
        val base = panelBaseUrl.trimEnd(*charArrayOf())
        val httpUrl = "$base/api/v1/torbox/search".toHttpUrl().newBuilder().addQueryParameter("", query)
        // Optional filters are added only when non-blank or positive, so a season or episode of 0
        // means the filter is left out.
        if (year.isNotBlank()) httpUrl.addQueryParameter("year", year)
        if (type.isNotBlank()) httpUrl.addQueryParameter("type", type)
        if (season > 0) httpUrl.addQueryParameter("season", season.toString())
        if (episode > 0) httpUrl.addQueryParameter("episode", episode.toString())
        if (tmdbId.isNotBlank()) httpUrl.addQueryParameter("", tmdbId)
        if (imdbId.isNotBlank()) httpUrl.addQueryParameter("", imdbId)
        val req = Request.Builder().url(httpUrl.build()).get().build()
        // Uses searchClient rather than the shared client, so a slow search can take up to 50
        // seconds in total.
        searchClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { optStr(JSONObject(raw), "error") }.getOrNull()
                throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "TorBox search failed (${resp.code})")
            }
            return@withContext parseSearch(raw)
        }
    }

    /**
     * Built with newBuilder, so it keeps the shared client's settings and changes only the
     * timeouts. Property initializers run at construction, so this is ready before search can be
     * called.
     */
    private val searchClient: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .build()

    private fun parseSearch(body: String): TorboxSearchResponse {
        val o = JSONObject(body)
        val results = o.optJSONArray("results") ?: JSONArray()
        val items = mutableListOf<TorboxHit>()
        for (i in 0 until results.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole search.
            val r = results.optJSONObject(i) ?: continue
            items.add(
                TorboxHit(
                    title = optStr(r, "title").ifBlank { "TorBox stream" },
                    magnet = optStr(r, "magnet"),
                    hash = optStr(r, "hash"),
                    size = optId(r, "size").toLongOrNull() ?: 0L,
                    cached = r.optBoolean("cached", false),
                    resolution = optStr(r, "resolution"),
                    seeders = r.optInt("seeders", 0),
                    tracker = optStr(r, "tracker"),
                    season = r.optInt("season", 0),
                    episode = r.optInt("episode", 0),
                    fileIdx = r.optInt("fileIdx", -1),
                ),
            )
        }
        val seasonsArr = o.optJSONArray("seasons") ?: JSONArray()
        val seasons = mutableListOf<TorboxSeason>()
        for (i in 0 until seasonsArr.length()) {
            val s = seasonsArr.optJSONObject(i) ?: continue
            val sn = s.optInt("season", 0)
            // Seasons with a missing or non-positive number are dropped. A blank name becomes
            // "Season N".
            if (sn <= 0) continue
            seasons.add(
                TorboxSeason(
                    season = sn,
                    name = optStr(s, "name").ifBlank { "Season $sn" },
                    episodeCount = s.optInt("episodeCount", 0),
                    year = optStr(s, "year"),
                    episodes = parseEpisodes(s.optJSONArray("episodes")),
                ),
            )
        }
        return TorboxSearchResponse(
            matchedTitle = optStr(o, "matchedTitle"),
            mediaType = optStr(o, "mediaType"),
            seasons = seasons,
            results = items,
        )
    }

    private fun parseEpisodes(arr: JSONArray?): List<TorboxEpisode> {
        if (arr == null) return emptyList()
        val out = mutableListOf<TorboxEpisode>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val ep = e.optInt("episode", 0)
            // Episodes numbered 0 or below are dropped, and a blank title becomes "Episode N".
            if (ep <= 0) continue
            out.add(TorboxEpisode(ep, optStr(e, "title").ifBlank { "Episode $ep" }))
        }
        return out
    }

    suspend fun resolveMagnet(
        magnet: String,
        season: Int = 0,
        episode: Int = 0,
        fileIdx: Int = -1,
        deviceId: String = "",
        deviceName: String = "",
        title: String = "",
    ): TorboxResult = withContext(Dispatchers.IO) {
        val base = panelBaseUrl.trimEnd(*charArrayOf())
        val url = "$base/api/v1/torbox/resolve"
        val payload = JSONObject().put("magnet", magnet)
        // Defaults of 0 and -1 keep season, episode and fileIdx out of the payload, so the server
        // sees them as absent.
        if (season > 0) payload.put("season", season)
        if (episode > 0) payload.put("episode", episode)
        if (fileIdx >= 0) payload.put("fileIdx", fileIdx)
        if (deviceId.isNotBlank()) payload.put("deviceId", deviceId)
        if (deviceName.isNotBlank()) payload.put("deviceName", deviceName)
        if (title.isNotBlank()) payload.put("title", title)
        val body = payload.toString().toRequestBody(jsonMedia)
        execute(Request.Builder().url(url).post(body).build())
    }

    suspend fun pollStatus(
        torrentId: Long,
        season: Int = 0,
        episode: Int = 0,
        fileIdx: Int = -1,
        deviceId: String = "",
        deviceName: String = "",
        title: String = "",
    ): TorboxResult = withContext(Dispatchers.IO) {
        val base = panelBaseUrl.trimEnd(*charArrayOf())
        // The torrent id goes in the path. The optional query parameters follow the same inclusion
        // rules as the resolveMagnet payload.
        val url = "$base/api/v1/torbox/status/$torrentId".toHttpUrl().newBuilder()
        if (season > 0) url.addQueryParameter("season", season.toString())
        if (episode > 0) url.addQueryParameter("episode", episode.toString())
        if (fileIdx >= 0) url.addQueryParameter("fileIdx", fileIdx.toString())
        if (deviceId.isNotBlank()) url.addQueryParameter("deviceId", deviceId)
        if (deviceName.isNotBlank()) url.addQueryParameter("deviceName", deviceName)
        if (title.isNotBlank()) url.addQueryParameter("title", title)
        execute(Request.Builder().url(url.build()).get().build())
    }

    suspend fun reportWatch(
        deviceId: String,
        deviceName: String,
        title: String,
        season: Int = 0,
        episode: Int = 0,
        torrentId: Long = 0,
        fileName: String = "",
        status: String = "watching",
    ) = withContext(Dispatchers.IO) {
        val base = panelBaseUrl.trimEnd(*charArrayOf())
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("title", title)
            .put("status", status)
        if (season > 0) payload.put("season", season)
        if (episode > 0) payload.put("episode", episode)
        // The torrent id is sent as a string and left out when 0 or negative.
        if (torrentId > 0) payload.put("torrentId", torrentId.toString())
        if (fileName.isNotBlank()) payload.put("fileName", fileName)
        // A non-2xx reply does not throw here, but a network failure still propagates from the
        // blocking call as an IOException.
        val req = Request.Builder()
            .url("$base/api/v1/torbox/watch")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()
        // Fire-and-forget: the response is closed without being inspected.
        Http.client.newCall(req).execute().use { }
    }
}
