/*
 * Fetches the panel's bootstrap JSON over HTTP and turns it into service endpoints. Call
 * fetchBootstrap first, then pass its result to toServiceEndpoints or toServiceEndpoint. Each
 * endpoint is built by dtoToEndpoint, which reads each field from an endpoint DTO first and a
 * service DTO second.
 */
package com.solrilia.app.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Request

class PanelApi(
    private val panelBaseUrl: String,
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
) {

    fun fetchBootstrap(): BootstrapResponse {
        val url = panelBaseUrl.trimEnd('/') + "/api/v1/bootstrap"
        val req = Request.Builder().url(url).get().build()
        // execute blocks the calling thread, and use closes the response even when an exception is
        // thrown.
        Http.client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-2xx status throws with the HTTP code before any JSON parsing.
            if (!resp.isSuccessful) throw IllegalStateException("Bootstrap failed (${resp.code})")
            return moshi.adapter(BootstrapResponse::class.java).fromJson(body)
                ?: throw IllegalStateException("Empty bootstrap")
        }
    }

    fun toServiceEndpoint(bootstrap: BootstrapResponse): ServiceEndpoint {
        // Takes the first entry from toServiceEndpoints.
        return toServiceEndpoints(bootstrap).firstOrNull() ?: ServiceEndpoint()
    }

    fun toServiceEndpoints(bootstrap: BootstrapResponse): List<ServiceEndpoint> {
        val listed = bootstrap.endpoints?.map { dtoToEndpoint(it) } ?: emptyList()
        // A null or empty endpoints list falls through to one endpoint built from
        // bootstrap.endpoint and bootstrap.service, so the returned list always has at least one
        // entry.
        if (listed.isNotEmpty()) return listed
        return listOf(dtoToEndpoint(
            e = bootstrap.endpoint,
            s = bootstrap.service
        ))
    }

    private fun dtoToEndpoint(
        e: EndpointDto?,
        s: ServiceConfigDto? = null
    ): ServiceEndpoint = buildEndpointFromBootstrap(
        type = e?.type ?: s?.providerType,
        primaryUrl = e?.primaryUrl?.takeIf { it.isNotBlank() } ?: s?.baseUrl,
        dns = e?.dns ?: s?.dns,
        port = e?.port ?: s?.port,
        useHttps = e?.useHttps ?: s?.useHttps,
        m3uUrl = e?.m3uUrl?.takeIf { it.isNotBlank() } ?: s?.m3uUrl,
        epgUrl = e?.epgUrl?.takeIf { it.isNotBlank() } ?: s?.epgUrl,
        lockServer = e?.lockServer ?: s?.lockServer,
        allowOverride = e?.allowUserServerOverride ?: s?.allowUserServerOverride,
        loginMode = e?.loginMode ?: s?.loginMode,
        displayName = e?.displayName ?: s?.displayName,
        id = e?.id
    )
}
