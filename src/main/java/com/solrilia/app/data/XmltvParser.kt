/*
 * Streams an XMLTV document once through a pull parser, keeping the programmes that fall inside a
 * time window in per-channel lists. It also builds a lookup from normalized channel names to
 * channel ids. Boolean flags track which element is open, and one shared StringBuilder gathers the
 * text of the current title, description or display name. The resulting GuideIndex answers loose
 * channel lookups through programmesFor, and nowNext picks the current and following entries from
 * one channel's list. normalizeKey and softKey shape keys both when names are indexed and when
 * they are looked up, so the two sides stay consistent only if both use them.
 */
package com.solrilia.app.data

import android.util.Log
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Lightweight streaming XMLTV parser.
 * Only keeps programmes inside a rolling window, capped per channel.
 */
object XmltvParser {
    private const val TAG = "SolriLiaEPG"

    data class GuideIndex(
        val byChannelId: Map<String, List<EpgProgramme>>,
        val nameToChannelId: Map<String, String>
    ) {
        /**
         * Each key goes through ever looser stages: exact id, case-insensitive id, normalized id,
         * normalized name, soft name, then substring of soft names. The first non-empty list wins,
         * and empty lists are skipped so a later stage or key can still match. Returns null when
         * nothing matches.
         */
        fun programmesFor(vararg keys: String): List<EpgProgramme>? {
            for (raw in keys) {
                if (raw.isBlank()) continue
                byChannelId[raw]?.takeIf { it.isNotEmpty() }?.let { return it }
                byChannelId.entries.firstOrNull { it.key.equals(raw, true) }?.value
                    ?.takeIf { it.isNotEmpty() }?.let { return it }
                val nk = normalizeKey(raw)
                // A key made only of spaces, dashes, dots, underscores or bars normalizes to
                // nothing and is skipped before name lookups.
                if (nk.isBlank()) continue
                byChannelId.entries.firstOrNull { normalizeKey(it.key) == nk }?.value
                    ?.takeIf { it.isNotEmpty() }?.let { return it }
                nameToChannelId[nk]?.let { id ->
                    byChannelId[id]?.takeIf { it.isNotEmpty() }?.let { return it }
                }
                val sk = softKey(raw)
                // Soft keys under three characters are not used, and the substring match also
                // needs names of at least four. Example: "UK Sky News HD" gives soft key
                // "skynews", which also matches a stored name "skynewsintl" through contains.
                if (sk.length >= 3) {
                    nameToChannelId[sk]?.let { id ->
                        byChannelId[id]?.takeIf { it.isNotEmpty() }?.let { return it }
                    }
                    // When the index comes from parse, entries are scanned in insertion order, so
                    // the earliest-indexed name that overlaps wins.
                    nameToChannelId.entries.firstOrNull { (n, _) ->
                        n.length >= 4 && (n.contains(sk) || sk.contains(n))
                    }?.value?.let { id ->
                        byChannelId[id]?.takeIf { it.isNotEmpty() }?.let { return it }
                    }
                }
            }
            return null
        }

        val isEmpty: Boolean get() = byChannelId.isEmpty()
        val isNotEmpty: Boolean get() = byChannelId.isNotEmpty()

        companion object {
            val EMPTY = GuideIndex(emptyMap(), emptyMap())
        }
    }

    /**
     * The default window runs from three hours before to thirty hours after the call time. The cap
     * of 48 is applied in document order before sorting, so entries past the cap are dropped even
     * if they start earlier.
     */
    fun parse(
        input: InputStream,
        windowStartMs: Long = System.currentTimeMillis() - 3 * 60 * 60 * 1000L,
        windowEndMs: Long = System.currentTimeMillis() + 30 * 60 * 60 * 1000L,
        maxProgrammesPerChannel: Int = 48
    ): GuideIndex {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding leaves charset detection to the parser.
        parser.setInput(input, null)
        val byChannel = LinkedHashMap<String, MutableList<EpgProgramme>>()
        val nameToId = LinkedHashMap<String, String>()
        var eventType = parser.eventType
        var inProgramme = false
        var channelId = ""
        var channelDefId = ""
        var channelDisplayName = ""
        var programmeCount = 0
        var startMs = 0L
        var endMs = 0L
        var title = ""
        var description = ""
        var inTitle = false
        var inDesc = false
        var inDisplayName = false
        var inChannel = false
        // Cleared when each collected element opens; multiple TEXT events are concatenated into
        // it.
        val text = StringBuilder()

        // putIfAbsent keeps the first id seen for a key, so a later channel with the same
        // normalized or soft name does not take it over.
        fun indexName(name: String, id: String) {
            nameToId.putIfAbsent(normalizeKey(name), id)
            nameToId.putIfAbsent(softKey(name), id)
        }

        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> when (parser.name.lowercase(Locale.US)) {
                        "channel" -> {
                            inChannel = true
                            channelDefId = parser.getAttributeValue(null, "id")?.trim().orEmpty()
                            channelDisplayName = ""
                        }
                        "display-name" -> {
                            if (inChannel) {
                                inDisplayName = true
                                text.clear()
                            }
                        }
                        "programme" -> {
                            inProgramme = true
                            // The raw trimmed attribute becomes the key in byChannel; name lookups
                            // in programmesFor go through nameToChannelId instead.
                            channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                            startMs = parseXmltvTime(parser.getAttributeValue(null, "start").orEmpty())
                            val stopRaw = parser.getAttributeValue(null, "stop").orEmpty()
                            // "stop" is preferred, and "end" is read only when stop is blank; a
                            // missing time parses to 0.
                            val endRaw = if (stopRaw.isNotBlank()) stopRaw
                            else parser.getAttributeValue(null, "end").orEmpty()
                            endMs = parseXmltvTime(endRaw)
                            title = ""
                            description = ""
                        }
                        "title" -> if (inProgramme) {
                            inTitle = true
                            text.clear()
                        }
                        "desc", "description", "sub-title" -> if (inProgramme && !inDesc) {
                            inDesc = true
                            text.clear()
                        }
                    }
                    XmlPullParser.TEXT -> if (inTitle || inDesc || inDisplayName) {
                        text.append(parser.text)
                    }
                    XmlPullParser.END_TAG -> when (parser.name.lowercase(Locale.US)) {
                        "display-name" -> if (inDisplayName) {
                            val name = text.toString().trim()
                            if (name.isNotBlank() && channelDefId.isNotBlank()) {
                                indexName(name, channelDefId)
                                // The first non-blank display-name becomes the channel's main
                                // name; every display-name is indexed.
                                if (channelDisplayName.isBlank()) channelDisplayName = name
                            }
                            inDisplayName = false
                        }
                        "channel" -> {
                            if (channelDefId.isNotBlank()) {
                                // Indexing the id itself lets a lookup by the id's normalized or
                                // soft form resolve through nameToChannelId.
                                indexName(channelDefId, channelDefId)
                                if (channelDisplayName.isNotBlank()) indexName(channelDisplayName, channelDefId)
                            }
                            inChannel = false
                        }
                        "title" -> if (inTitle) {
                            title = text.toString().trim()
                            inTitle = false
                        }
                        "desc", "description", "sub-title" -> if (inDesc) {
                            // Only the first non-blank text is kept, so a sub-title appearing
                            // before desc becomes the description.
                            if (description.isBlank()) description = text.toString().trim()
                            inDesc = false
                        }
                        "programme" -> {
                            if (inProgramme && channelId.isNotBlank()) {
                                // A time of 0 means missing or unparsed and does not exclude. With
                                // a window from 09:00 to 18:00 the next day, a programme ending
                                // exactly 09:00 or starting exactly 18:00 is excluded.
                                val inWindow = when {
                                    startMs <= 0L && endMs <= 0L -> true
                                    endMs > 0L && endMs <= windowStartMs -> false
                                    startMs > 0L && startMs >= windowEndMs -> false
                                    else -> true
                                }
                                if (inWindow) {
                                    val list = byChannel.getOrPut(channelId) { ArrayList(8) }
                                    if (list.size < maxProgrammesPerChannel) {
                                        list.add(
                                            EpgProgramme(
                                                title = if (title.isBlank()) "No information" else title,
                                                description = description,
                                                startMs = startMs,
                                                endMs = endMs
                                            )
                                        )
                                        programmeCount++
                                    }
                                }
                            }
                            inProgramme = false
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (error: Exception) {
            // Any failure ends the loop early, but everything collected so far is still sorted and
            // returned.
            Log.w(TAG, "XMLTV parse stopped: ${error.javaClass.simpleName} ${error.message}")
        }
        // Documents need not list programmes in time order; nowNext relies on this sort.
        byChannel.values.forEach { list -> if (list.size > 1) list.sortBy { it.startMs } }
        Log.i(TAG, "XMLTV: ${byChannel.size} channels, $programmeCount programmes")
        return GuideIndex(byChannel, nameToId)
    }

    /**
     * Looks first for a fully timed entry containing now. Next it looks for the last started entry
     * whose end is missing or later, then for the last started entry at all, and finally falls
     * back to index 0. Example: entries starting 10:00, 11:00 and 12:00 with no end times, at
     * 11:30, pick index 1 as now and 12:00 as next.
     */
    fun nowNext(programmes: List<EpgProgramme>, now: Long = System.currentTimeMillis()): EpgNowNext {
        if (programmes.isEmpty()) return EpgNowNext(null, null)
        val nowIndex = programmes.indexOfFirst { programme ->
            programme.startMs > 0L && programme.endMs > 0L &&
                programme.startMs <= now && now < programme.endMs
        }.takeIf { it >= 0 } ?: programmes.indexOfLast { programme ->
            programme.startMs in 1..now && (programme.endMs <= 0L || programme.endMs > now)
        }.takeIf { it >= 0 } ?: programmes.indexOfLast { it.startMs in 1..now }.takeIf { it >= 0 } ?: 0
        val nowProgramme = programmes.getOrNull(nowIndex)
        // Falls back to the first future entry with a different start than the current one,
        // covering the case where the current entry is last in the list.
        val nextProgramme = programmes.getOrNull(nowIndex + 1)
            ?: programmes.firstOrNull { candidate ->
                candidate.startMs > now && candidate.startMs != nowProgramme?.startMs
            }
        return EpgNowNext(nowProgramme, nextProgramme)
    }

    /**
     * Example: " BBC-One.HD " becomes "bbconehd".
     */
    fun normalizeKey(raw: String): String = raw.trim().lowercase(Locale.US)
        .replace(Regex("\\s+"), "").replace("_", "").replace("-", "").replace(".", "").replace("|", "")

    fun softKey(raw: String): String {
        var k = normalizeKey(raw)
        // Only one trailing quality tag is removed; "uhd" is listed before "hd" so it is stripped
        // whole.
        k = k.replace(Regex("(uhd|fhd|hdr|hevc|h265|h264|4k|8k|hd|sd)$"), "")
        // Any name beginning with these letters loses them, so "ITV" becomes "v" and falls under
        // the three-character minimum in programmesFor.
        k = k.replace(Regex("^(uk|usa|us|ca|de|fr|es|it|nl|pl|se|no|dk|fi|au|nz|ie)"), "")
        k = k.replace(Regex("\\d{2,}\$"), "") // trailing channel numbers
        return k
    }

    /**
     * Returns epoch milliseconds, or 0 when the value is empty or no form matches.
     */
    fun parseXmltvTime(raw: String): Long {
        val value = raw.trim()
        if (value.isEmpty()) return 0L
        // XMLTV: 20260524130000 +0000 or 20260524130000+0000
        val patterns = arrayOf(
            "yyyyMMddHHmmss Z",
            "yyyyMMddHHmmssZ",
            "yyyy-MM-dd HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyyMMddHHmmss"
        )
        // Every z is replaced regardless of case, and a colon in a trailing offset is dropped, so
        // "+01:00" becomes "+0100".
        val normalized = value
            .replace("Z", " +0000", ignoreCase = true)
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            .replace(Regex("\\s+"), " ")
            .trim()
        // UTC is tried first, so values without an offset are read as UTC.
        for (zone in listOf(TimeZone.getTimeZone("UTC"), TimeZone.getDefault())) {
            // The order matters: parse accepts a leading prefix, so a pattern without an offset
            // would also match a value that has one and silently drop it, and "yyyyMMddHHmmss"
            // misreads dashed values. The offset patterns must stay first, and that one last.
            for (pattern in patterns) {
                try {
                    // A fresh formatter per attempt means no SimpleDateFormat instance is shared
                    // between calls.
                    val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                        timeZone = zone
                        isLenient = true
                    }
                    val parsed = sdf.parse(normalized)?.time
                    if (parsed != null) return parsed
                } catch (_: Exception) {
                }
            }
        }
        // The last resort reads the leading digits as an epoch value. Numbers below ten billion
        // are taken as seconds, so 1716555600 becomes 1716555600000.
        val digits = value.takeWhile { it.isDigit() }
        val numeric = digits.toLongOrNull() ?: return 0L
        return if (numeric < 10_000_000_000L) numeric * 1000L else numeric
    }
}
