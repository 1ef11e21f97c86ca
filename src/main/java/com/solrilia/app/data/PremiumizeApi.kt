/*
 * Posts magnet links to the panel's Premiumize endpoints and polls transfer status. Both public
 * calls run on the IO dispatcher and share execute, which runs the request blocking, throws on a
 * failed HTTP code and otherwise maps the JSON body through parse.
 */
package com.solrilia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Talks to the panel's Premiumize endpoints. */
class PremiumizeApi(private val panelBaseUrl: String) {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun parse(body: String): PremiumizeResult {
        val j = JSONObject(body)
        // A missing status reads as "downloading", a null or absent progress becomes 0.0, and a
        // fileSize that toLongOrNull cannot read becomes 0.
        return PremiumizeResult(
            status = j.optString("status", "downloading"),
            streamUrl = j.optStr("streamUrl"),
            transferId = j.optStr("transferId"),
            name = j.optStr("name"),
            fileName = j.optStr("fileName"),
            fileSize = j.optId("fileSize").toLongOrNull() ?: 0L,
            downloadState = j.optStr("downloadState"),
            progress = if (j.isNull("progress")) 0.0 else j.optDouble("progress", 0.0),
            message = j.optStr("message"),
        )
    }

    private fun execute(req: Request): PremiumizeResult =
        Http.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // An unparsable or blank error body falls back to a message carrying the HTTP
                // status code.
                val err = runCatching { JSONObject(text).optStr("error") }.getOrNull()
                throw IllegalStateException(err?.takeIf { it.isNotBlank() }
                    ?: "Premiumize request failed (${resp.code})")
            }
            parse(text)
        }

    /**
     * withContext keeps the blocking network call off the caller's thread.
     */
    suspend fun resolveMagnet(magnet: String): PremiumizeResult = withContext(Dispatchers.IO) {
        val url = panelBaseUrl.trimEnd(*charArrayOf()) + "/api/v1/premiumize/resolve"
        val body = JSONObject().put("magnet", magnet).toString().toRequestBody(jsonMedia)
        execute(Request.Builder().url(url).post(body).build())
    }

    suspend fun pollStatus(transferId: String): PremiumizeResult = withContext(Dispatchers.IO) {
        // transferId is appended as is, without URL encoding.
        val url = panelBaseUrl.trimEnd(*charArrayOf()) + "/api/v1/premiumize/status/" + transferId
        execute(Request.Builder().url(url).get().build())
    }

}
