/*
 * Exercises the guide readers in two ways. XmltvParser is fed an inline XMLTV document whose
 * programmes use several time notations. XtreamApi.shortEpg is run against a local HTTP server
 * that serves one canned JSON body per stream_id. Both tests build their times from t, so every
 * expected start and end is an exact offset from the current minute. The server test stops the
 * server in a finally block even when an assertion fails.
 */
package com.solrilia.app.data

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class GuideParsingTest {
    private val min = 60_000L
    /**
     * The current time rounded down to a whole minute, so formats with second precision round-trip
     * to exactly the same millisecond value.
     */
    private val t = System.currentTimeMillis() / min * min

    /**
     * Formats a millisecond instant with a US-locale pattern in the given zone, which is UTC
     * unless another is passed.
     */
    private fun fmt(ms: Long, pattern: String, zone: String = "UTC") =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(ms)

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun xmltvParsingAndNowNext() {
        val x = "yyyyMMddHHmmss"
        // Four programmes: one with no end, one with a blank title and an end attribute, one
        // started in Berlin time with two descriptions, and one that ended nine hours ago.
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="bbc1.uk"><display-name>BBC One HD</display-name></channel>
            <programme start="${fmt(t + 30 * min, x)}" channel="bbc1.uk"><title>Later</title></programme>
            <programme start="${fmt(t + 60 * min, x)}Z" end="${fmt(t + 90 * min, x)}Z" channel="bbc1.uk"><title> </title></programme>
            <programme start="${fmt(t - 30 * min, "$x Z", "Europe/Berlin")}" stop="${fmt(t + 30 * min, x)}+00:00" channel="bbc1.uk">
              <title>Now Show</title><desc>First</desc><desc>Second</desc></programme>
            <programme start="${fmt(t - 600 * min, x)} +0000" stop="${fmt(t - 540 * min, x)} +0000" channel="bbc1.uk"><title>Old</title></programme>
            </tv>"""
        val index = XmltvParser.parse(xml.byteInputStream())
        val list = index.programmesFor("bbc1.uk")!!
        // The old programme is dropped, the rest are sorted by start, and the blank title becomes
        // the fallback text.
        assertEquals(listOf("Now Show", "Later", "No information"), list.map { it.title })
        assertEquals(listOf(t - 30 * min, t + 30 * min, t + 60 * min), list.map { it.startMs })
        // Later has no end time, so its end reads as 0.
        assertEquals(listOf(t + 30 * min, 0L, t + 90 * min), list.map { it.endMs })
        assertEquals("First", list[0].description)
        // a channel is found by its display name too, without the HD suffix
        assertEquals(list, index.programmesFor("", "BBC One"))
        val nn = XmltvParser.nowNext(list, t)
        assertEquals("Now Show" to "Later", nn.now?.title to nn.next?.title)
        // past every end: the last started programme with an open end is on now
        val late = XmltvParser.nowNext(list, t + 45 * min)
        assertEquals("Later" to "No information", late.now?.title to late.next?.title)
        // A bare number is read as epoch seconds, so t / 1000 comes back as t.
        assertEquals(t, XmltvParser.parseXmltvTime("${t / 1000}"))
        // dashed times keep their offset
        assertEquals(t, XmltvParser.parseXmltvTime(fmt(t, "yyyy-MM-dd'T'HH:mm:ssXXX", "Asia/Kolkata")))
        assertEquals(t, XmltvParser.parseXmltvTime(fmt(t, "yyyy-MM-dd HH:mm:ss Z", "Asia/Kolkata")))
    }

    @Test
    fun shortEpgParsingAndNowNextChoice() {
        val sec = { ms: Long -> "${ms / 1000}" }
        fun row(title: String, extra: String) = """{"title":"$title",$extra}"""
        // Early gives UTC date strings, On Air gives second timestamps with an unquoted stop, and
        // Late gives millisecond timestamps, so every numeric form must land on the same scale.
        val early = row(b64("Early Show"), """"start":"${fmt(t - 90 * min, "yyyy-MM-dd HH:mm:ss")}","end":"${fmt(t - 30 * min, "yyyy-MM-dd HH:mm:ss")}"""")
        val onAir = row("On Air", """"start_timestamp":"${sec(t - 30 * min)}","stop_timestamp":${sec(t + 30 * min)}""")
        val late = row(b64("Late Show"), """"start_timestamp":"${t + 30 * min}","stop_timestamp":"${t + 90 * min}"""")
        // Body 2 drops the closing brace of the early row to add a now_playing flag. Body 3 uses
        // keys 10 and 2, which sort differently as text and as numbers. Body 4 is empty.
        val bodies = mapOf(
            "1" to """{"epg_listings":[$early,$onAir,$late]}""",
            "2" to """{"epg_listings":[${early.dropLast(1)},"now_playing":"1"},$onAir,$late]}""",
            "3" to """{"10":{"title":"${b64("Second Row")}"},"2":{"title":"${b64("First Row")}"}}""",
            "4" to "[]",
            "5" to """{"epg_listings":[{"title":"Football","description":"Newsroom"}]}""",
            "guide" to """<tv><programme start="${fmt(t, "yyyyMMddHHmmss")}" channel="x"><title>X</title></programme></tv>""",
        )
        // Starts as a non-null marker, so the final null check shows that the guide request
        // arrived and carried no query string.
        var guideQuery: String? = "none"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/guide.xml") guideQuery = ex.requestURI.rawQuery
            // Requests without a stream_id are answered with the XMLTV guide body.
            val id = Regex("stream_id=([^&]+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1) ?: "guide"
            val body = bodies.getValue(id).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val port = server.address.port
            val api = XtreamApi("http://127.0.0.1:$port", "u", "p", "http://localhost:$port/guide.xml")
            runBlocking {
                // times within the row win when no row is flagged; base64 and plain titles both read
                val byTime = api.shortEpg("1")
                assertEquals("On Air" to "Late Show", byTime.now?.title to byTime.next?.title)
                assertEquals(t - 30 * min to t + 30 * min, byTime.now!!.startMs to byTime.now!!.endMs)
                assertEquals(t + 30 * min, byTime.next!!.startMs)
                // the now_playing flag wins over the times; date strings are read as UTC
                val flagged = api.shortEpg("2")
                assertEquals("Early Show" to "On Air", flagged.now?.title to flagged.next?.title)
                assertEquals(t - 90 * min, flagged.now!!.startMs)
                // an object keyed by row number is read in numeric order; no times: row 0 is on now
                val keyed = api.shortEpg("3")
                assertEquals("First Row" to "Second Row", keyed.now?.title to keyed.next?.title)
                val none = api.shortEpg("4")
                assertNull(none.now ?: none.next)
                // plain words that only look like base64 stay as they are
                val plain = api.shortEpg("5").now!!
                assertEquals("Football" to "Newsroom", plain.title to plain.description)
                // a guide on another host gets none of the portal's credentials
                assertEquals(listOf("X"), api.ensureXmltvIndex().programmesFor("x")!!.map { it.title })
                assertNull(guideQuery)
            }
        } finally {
            server.stop(0)
        }
    }
}
