/*
 * Helpers for the media data layer: clock labels from epoch milliseconds in the device's default
 * time zone, cleanup of entered server URLs, and a ServiceEndpoint built from nullable bootstrap
 * values. buildEndpointFromBootstrap passes its URL through normalizeBaseUrl, so both share one
 * set of scheme and suffix rules.
 */
package com.solrilia.app.data

fun formatClock(epochMs: Long): String {
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
    val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
    val m = cal.get(java.util.Calendar.MINUTE)
    return String.format("", h, m)
}

/** Guide / EPG labels: 12-hour or 24-hour clock. */
fun formatProgrammeClock(epochMs: Long, twelveHour: Boolean): String {
    // Zero or negative timestamps count as unknown and get no label.
    if (epochMs <= 0L) return ""
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
    val h24 = cal.get(java.util.Calendar.HOUR_OF_DAY)
    val m = cal.get(java.util.Calendar.MINUTE)
    return if (!twelveHour) {
        String.format("", h24, m)
    } else {
        val am = h24 < 12
        // Hour 0 maps to 12 on the am side and 13 to 1 on the pm side; noon stays 12 on the pm
        // side.
        val h12 = (h24 % 12).let { if (it == 0) 12 else it }
        String.format("", h12, m, if (am) "" else "")
    }
}

/** Trims the input, adds a scheme when missing and strips trailing API paths. */
fun normalizeBaseUrl(raw: String): String {
    var u = raw.trim().trimEnd(*charArrayOf())
    if (u.isEmpty()) return u
    if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true)) {
        u = "http://$u"
    }
    u = u.replace(Regex("/player_api\\.php$", RegexOption.IGNORE_CASE), "")
    u = u.replace(Regex("", RegexOption.IGNORE_CASE), "")
    return u.trimEnd(*charArrayOf())
}

fun buildEndpointFromBootstrap(
    type: String?,
    primaryUrl: String?,
    dns: String?,
    port: String?,
    useHttps: Boolean?,
    m3uUrl: String?,
    epgUrl: String?,
    lockServer: Boolean?,
    allowOverride: Boolean?,
    loginMode: String?,
    displayName: String?,
    id: String? = null
): ServiceEndpoint {
    val ptype = ProviderType.from(type)
    var base = primaryUrl?.trim().orEmpty()
    // A non-blank primaryUrl wins; dns and port only build the URL when it is empty.
    if (base.isEmpty() && !dns.isNullOrBlank()) {
        val scheme = if (useHttps != false) "https" else "http"
        base = "$scheme://${dns.trim().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())}" +
            port?.trim()?.takeIf { it.isNotEmpty() }?.let { ":${it.removePrefix(":")}" }.orEmpty()
    }
    // Null flags default to https, lockServer true and no user override.
    return ServiceEndpoint(
        id = id ?: "",
        type = ptype,
        primaryUrl = normalizeBaseUrl(base),
        dns = dns.orEmpty(),
        port = port.orEmpty(),
        useHttps = useHttps != false,
        m3uUrl = m3uUrl.orEmpty(),
        epgUrl = epgUrl.orEmpty(),
        lockServer = lockServer != false,
        allowUserServerOverride = allowOverride == true,
        loginMode = loginMode ?: "username_password",
        displayName = displayName ?: "Main portal"
    )
}
