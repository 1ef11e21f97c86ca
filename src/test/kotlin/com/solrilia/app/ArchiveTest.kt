/*
 * Checks the watch history, catch-up and recordings flows of a signed-in Xtream session, plus the
 * two catch-up URL forms that XtreamApi builds. Each flow test calls the view model's public
 * methods and reads the results back from its state flow. It waits with Panel.waitFor wherever
 * loading runs in the background. catchupUrlForms pins the default time zone, because catch-up
 * start times are written as local wall-clock text, and restores the zone afterwards.
 */
package com.solrilia.app

import com.solrilia.app.data.Http
import com.solrilia.app.data.XtreamApi
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.screens.AppSection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    /**
     * Formats a start time the way the timeshift URLs carry it, in the default time zone; for
     * example, 17:30 on 1 March 2024 becomes "2024-03-01:17-30".
     */
    private fun local(ms: Long) = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(ms)

    @Test
    fun historyReplayAndClear() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        val (news, world) = s().channels
        vm.openFullscreenLive(news)
        vm.closePlayer()
        vm.openFullscreenLive(world)
        vm.closePlayer()
        vm.selectSection(AppSection.History)
        Panel.waitFor { !s().loadingCatalog }
        // Most recent first: channel 102 was opened last, so it leads the list.
        assertEquals(listOf("102", "101"), s().history.map { it.id })
        vm.playHistory(s().history[1])
        assertEquals(AppRoute.Player, s().route)
        assertEquals("${Panel.url}/live/demo/demo123/101.m3u8", s().player!!.request.url)
        // Replaying an entry moves it back to the front, so 101 now comes before 102.
        assertEquals(listOf("101", "102"), s().history.map { it.id })
        vm.closePlayer()
        vm.clearHistory()
        assertTrue(s().history.isEmpty())
        assertEquals("History cleared", s().statusNote)
        // Clearing removes the stored key outright rather than saving an empty list.
        assertFalse(settingsPrefs().contains("watch_history"))
    }

    @Test
    fun catchupAndRecordings() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        assertTrue(AppSection.Recordings in s().navSections)
        // Both sections load the same archive lists: only channels with tvArchive set, with the
        // first of them, 101, selected.
        for (section in listOf(AppSection.Recordings, AppSection.Catchup)) {
            vm.selectSection(section)
            Panel.waitFor { s().catchupProgrammes.isNotEmpty() && !s().loadingCatalog }
            assertTrue(s().catchupChannels.all { it.tvArchive })
            assertEquals("101", s().catchupSelected?.id)
        }
        // past programmes, latest first, titles decoded
        val t = System.currentTimeMillis()
        val progs = s().catchupProgrammes
        assertTrue(progs.all { it.startMs < t })
        assertEquals(progs.sortedByDescending { it.startMs }, progs)
        val guide = listOf("Morning Briefing", "World Headlines", "Business Today", "Weather Watch")
        assertTrue(progs.all { it.title in guide })
        val p = progs[1]
        vm.playCatchup(p)
        assertEquals(AppRoute.Player, s().route)
        val player = s().player!!
        val start = local(p.startMs)
        assertEquals("${Panel.url}/timeshift/demo/demo123/30/$start/101.ts", player.request.url)
        // The fallback uses the timeshift.php query form, with the colon in the start time
        // percent-encoded as %3A.
        assertEquals(
            "${Panel.url}/streaming/timeshift.php?username=demo&password=demo123&stream=101&start=${start.replace(":", "%3A")}&duration=30",
            player.fallback!!.url,
        )
        // Really fetches the fallback URL; an exception from the request fails the test.
        runBlocking { Http.getText(player.fallback!!.url) }
    }

    @Test
    fun catchupUrlForms() {
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // The start is rendered in local time, so the zone is pinned to get a fixed string and
        // restored in finally so that later tests see the original default.
        try {
            val api = XtreamApi("http://portal.example:8080", "demo", "p&q")
            val start = 1_709_294_400_000L // 2024-03-01 12:00 UTC = 17:30 in Kolkata
            assertEquals("http://portal.example:8080/timeshift/demo/p%26q/45/2024-03-01:17-30/7.ts", api.catchupUrl("7", start, 45))
            // A duration of 0 is written as 1, and the extension argument replaces the default
            // .ts.
            assertEquals("http://portal.example:8080/timeshift/demo/p%26q/1/2024-03-01:17-30/7.m3u8", api.catchupUrl("7", start, 0, ".m3u8"))
            // The alternative form caps the duration, so 5000 minutes comes out as 1440; the & in
            // the password is escaped as %26 in every form.
            assertEquals(
                "http://portal.example:8080/streaming/timeshift.php?username=demo&password=p%26q&stream=7&start=2024-03-01%3A17-30&duration=1440",
                api.catchupUrlAlt("7", start, 5000),
            )
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            // Reading Panel.url forces Panel to initialise before the first test in this class
            // runs.
            Panel.url
        }
    }
}
