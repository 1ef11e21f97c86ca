package com.solrilia.app.data

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's shared HTTP client. Every helper runs on Dispatchers.IO, so it may be called from the
 * main thread; cancelling the caller cancels the call, which also ends a blocking body read. A
 * non-2xx status throws IllegalStateException with the code.
 */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun getJsonObject(url: String, headers: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(execute(request(url, headers).get().build()) { it.string() })

    suspend fun getJsonArray(url: String): JSONArray =
        JSONArray(execute(request(url).get().build()) { it.string() })

    suspend fun getText(url: String): String =
        execute(request(url).get().build()) { it.string() }

    suspend fun postJsonObject(url: String, body: JSONObject): JSONObject =
        JSONObject(execute(request(url).post(body.toString().toRequestBody(jsonMedia)).build()) { it.string() })

    /** Hands the body stream to [block] and closes the response once it returns or throws. */
    suspend fun <T> getStream(
        url: String,
        headers: Map<String, String> = emptyMap(),
        block: (InputStream) -> T
    ): T = execute(request(url, headers).get().build()) { block(it.byteStream()) }

    /** Per-request headers replace any header of the same name. */
    private fun request(url: String, headers: Map<String, String> = emptyMap()): Request.Builder =
        Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }

    private suspend fun <T> execute(req: Request, read: (ResponseBody) -> T): T = withContext(Dispatchers.IO) {
        val call = client.newCall(req)
        val guard = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Request failed (${resp.code})")
                read(resp.body ?: throw IllegalStateException("Empty response (${resp.code})"))
            }
        } catch (e: IOException) {
            // A read ended by cancellation reports the cancellation, not the closed socket.
            ensureActive()
            throw e
        } finally {
            guard.cancel()
        }
    }
}
