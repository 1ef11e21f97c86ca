/*
 * Runs device pairing without auth headers. start returns a code, token, URL and lifetime, and
 * poll sends the code and token back to read the status and credentials.
 */
package com.solrilia.app.data

import org.json.JSONObject

class PairingApi(panelUrl: String) {
    private val root = normalizeBaseUrl(panelUrl)

    suspend fun start(): PairingSession {
        val obj = Http.postJsonObject("$root/api/v1/pair/start", JSONObject())
        // expires_in defaults to 600 when it is missing or not numeric.
        return PairingSession(obj.optStr("code"), obj.optStr("pair_token"), obj.optStr("pair_url"), obj.optInt("expires_in", 600))
    }

    suspend fun poll(code: String, pairToken: String): PairingPoll {
        val obj = Http.getJsonObject("$root/api/v1/pair/status?code=${enc(code)}&pair_token=${enc(pairToken)}")
        return PairingPoll(obj.optStr("status"), obj.optStr("username"), obj.optStr("password"))
    }
}
