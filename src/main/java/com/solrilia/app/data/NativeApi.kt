/*
 * Talks to a panel's JSON API. Login posts credentials, keeps the returned bearer token and builds
 * an AccountInfo from the nested viewer and package objects. Each catalogue method then GETs one
 * endpoint with that token, reads one named array from the response and maps each object entry's
 * fields into a data class. Calls made before a successful login go out without an Authorization
 * header.
 */
package com.solrilia.app.data

import org.json.JSONObject

/**
 * Client for the panel's `/api/v1/...` API.
 */
class NativeApi(baseUrl: String) {
    private val root = normalizeBaseUrl(baseUrl)
    /**
     * Volatile so a token written by login on one thread is visible to requests made on another. A
     * blank value means no session.
     */
    @Volatile private var token: String = ""

    /**
     * A blank token sends no headers at all, rather than an empty "Bearer " value.
     */
    private fun authHeaders(): Map<String, String> =
        if (token.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")

    suspend fun login(username: String, password: String): AccountInfo {
        val body = JSONObject().put("username", username).put("password", password)
        val resp = Http.postJsonObject("$root/api/v1/login", body)
        // The token is overwritten before the blank check, so a response without one also clears
        // any earlier session's token.
        token = resp.optStr("token")
        if (token.isBlank()) error("Invalid response from panel (no token)")
        val viewer = resp.optJSONObject("viewer")
        val pkg = viewer?.optJSONObject("package")
        // Status and activeCons are not read from the response. The username falls back to the
        // typed one when viewer is missing or its username is blank, e.g. viewer {} gives the
        // login argument.
        return AccountInfo(
            username = viewer?.optStr("username")?.ifBlank { username } ?: username,
            status = "Active",
            expDate = viewer?.optStr("expires_at") ?: "",
            maxConnections = pkg?.optStr("max_connections") ?: "",
            activeCons = "",
        )
    }

    suspend fun categories(type: String): List<Category> {
        val resp = Http.getJsonObject("$root/api/v1/categories?type=${enc(type)}", authHeaders())
        // A response without the array yields an empty list rather than an error.
        val arr = resp.optJSONArray("categories") ?: return emptyList()
        // mapNotNull drops array entries that are not objects, so [{"id":1}, null, "x"] gives one
        // Category.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Category(it.optId("id"), it.optStr("name"))
        }
    }

    suspend fun channels(): List<Channel> {
        val resp = Http.getJsonObject("$root/api/v1/channels", authHeaders())
        val arr = resp.optJSONArray("channels") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Channel(
                it.optId("id"),
                it.optStr("name"),
                it.optStr("logo"),
                it.optId("category_id"),
                it.optStr("epg_id"),
                it.optStr("stream_url"),
            )
        }
    }

    suspend fun vod(): List<VodItem> {
        val resp = Http.getJsonObject("$root/api/v1/vod", authHeaders())
        val arr = resp.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            VodItem(
                it.optId("id"),
                it.optStr("title"),
                it.optStr("poster"),
                it.optStr("description"),
                it.optStr("year"),
                it.optStr("rating"),
                it.optStr("genres"),
                categoryId = it.optId("category_id"),
                streamUrl = it.optStr("stream_url"),
            )
        }
    }

    suspend fun series(): List<SeriesItem> {
        val resp = Http.getJsonObject("$root/api/v1/series", authHeaders())
        val arr = resp.optJSONArray("series") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            SeriesItem(
                it.optId("id"),
                it.optStr("title"),
                it.optStr("poster"),
                it.optStr("description"),
                it.optStr("year"),
                it.optStr("rating"),
                it.optStr("genres"),
                it.optId("category_id"),
            )
        }
    }

    suspend fun episodes(seriesId: String): List<Episode> {
        val resp = Http.getJsonObject("$root/api/v1/series/${enc(seriesId)}", authHeaders())
        val arr = resp.optJSONArray("episodes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Episode(
                id = it.optId("id"),
                title = it.optStr("title"),
                season = it.optStr("season").toIntOrNull() ?: 0,
                episodeNum = it.optStr("episode").toIntOrNull() ?: 0,
                streamUrl = it.optStr("stream_url"),
            )
        }
    }
}
