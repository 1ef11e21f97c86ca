package com.solrilia.app.data

import java.math.BigDecimal
import java.net.URLEncoder
import org.json.JSONObject

/**
 * A JSON value as text: "" for a missing key or JSON null, integral numbers as plain digits (no
 * ".0", no exponent), anything else as its string form.
 */
fun optStr(o: JSONObject, key: String): String = when (val v = o.opt(key)) {
    null, JSONObject.NULL -> ""
    is Double, is Float, is BigDecimal -> {
        val d = BigDecimal(v.toString())
        if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) d.toBigInteger().toString() else v.toString()
    }
    else -> v.toString()
}

/** An id, whether the JSON holds it as a number or a string; "" when absent. */
fun optId(o: JSONObject, key: String): String = optStr(o, key)

@JvmName("optStrOf")
fun JSONObject.optStr(key: String): String = optStr(this, key)

@JvmName("optIdOf")
fun JSONObject.optId(key: String): String = optId(this, key)

/** UTF-8 percent-encoding, fit for query values and path segments (a space becomes %20). */
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
