/*
 * Exercises the TorBox and Premiumize flows: resolving a magnet or search hit, polling the
 * transfer until it is ready, and playing it. It also covers TorBox as a fallback when a catalog
 * stream fails. Polling runs on the main looper, so tick() moves Robolectric's main clock one
 * second per check. nothingScheduled() reads the looper's next task to tell whether a poll loop is
 * still pending. Progress and status values are collected on every tick, and distinct() reduces
 * them to the sequence of changes.
 */
package com.solrilia.app

import android.os.Looper
import android.os.SystemClock
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.screens.AppSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DebridTest {
    /** Moves the main clock on a second at a time (the 4 s polls) until [done]. */
    private fun tick(done: () -> Boolean) = Panel.waitFor { advanceMain(1_000); done() }

    /**
     * Builds a magnet link with a fixed hash; only the dn name varies, and it becomes the played
     * file's title.
     */
    private fun magnet(name: String) = "magnet:?xt=urn:btih:${"0".repeat(40)}&dn=$name"

    /** No poll loop is waiting: nothing falls due on the main looper within a poll interval. */
    private fun nothingScheduled() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime
        .let { it == Duration.ZERO || it.toMillis() > SystemClock.uptimeMillis() + 4_000 }

    @Test
    fun torboxHitResolvesPollsAndPlaysWithWatchReports() {
        // Watch reports appear on standard output, so System.out is teed into log while still
        // echoing; the original stream is restored in finally.
        val log = StringBuffer()
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { log.append(b.toChar()); out.write(b) }
        }, true))
        try {
            val vm = welcomeVm()
            val s = { vm.state.value }
            vm.setSearchQuery("Sintel")
            tick { s().searchTorbox.isNotEmpty() }
            // Picks an uncached hit so that the caching steps show up in the statuses.
            vm.playTorboxHit(s().searchTorbox.first { !it.cached })
            val statuses = mutableListOf(s().searchTorboxStatus)
            tick { statuses += s().searchTorboxStatus; s().route == AppRoute.Player }
            // The status runs from resolving, through the caching percentages, to null once the
            // player opens.
            assertEquals(
                listOf("Resolving TorBox stream…", "Caching on TorBox…", "Caching on TorBox… 33%", "Caching on TorBox… 67%", null),
                statuses.distinct(),
            )
            val req = s().player!!.request
            val id = s().torboxResult!!.torrentId
            assertEquals("Sintel.2010.720p.WEB", req.title)
            assertEquals("${Panel.url}/dl/torbox/$id/Sintel.2010.720p.WEB.mp4", req.url)
            assertEquals("torbox:$id", req.contentId)
            val watch = "\"title\": \"Sintel.2010.720p.WEB\", \"status\": "
            // A "watching" report is seen during playback, and a "stopped" report carrying the
            // torrent id after closing.
            Panel.waitFor { log.contains(watch + "\"watching\"") }
            vm.closePlayer()
            Panel.waitFor { log.contains(watch + "\"stopped\", \"torrentId\": \"$id\"") }
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun torboxManualMagnetResolvesWithoutAutoPlay() {
        val vm = welcomeVm()
        val s = { vm.state.value }
        vm.updateTorboxMagnet("  ")
        vm.resolveTorbox()
        // A blank entry is rejected at once, without setting busy.
        assertEquals("Paste a magnet link or info-hash", s().torboxError)
        assertFalse(s().torboxBusy)
        vm.updateTorboxMagnet(magnet("Manual.Pick"))
        vm.resolveTorbox()
        val progress = mutableListOf<Double>()
        tick { s().torboxResult?.let { progress += it.progress }; s().torboxResult?.isReady == true }
        // The transfer advances in thirds; once it is ready, no further poll is queued.
        assertEquals(listOf(0.0, 0.33, 0.67, 1.0), progress.distinct())
        assertTrue(nothingScheduled())
        // Resolving does not start playback; playTorboxResult does.
        assertEquals(AppRoute.Welcome, s().route)
        vm.playTorboxResult()
        assertEquals(AppRoute.Player, s().route)
        assertEquals("Manual.Pick.mp4", s().player!!.request.title)
        vm.closePlayer()
    }

    @Test
    fun torboxFallbackPicksCachedElseFirstHitOncePerPlayback() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        vm.selectSection(AppSection.Movies)
        Panel.waitFor { s().vodItems.size == 2 }
        val (bunny, sintel) = s().vodItems.sortedBy { it.title }
        // Starts playback, reports a source error, then waits until TorBox playback takes over or
        // a "Nothing on TorBox" error appears. Returns that error or the new title.
        fun failOver(play: () -> Unit): String {
            play()
            vm.onPlayerError("Source error")
            tick { s().player?.request?.contentId?.startsWith("torbox:") == true || s().playerError?.startsWith("Nothing") == true }
            return s().playerError ?: s().player!!.request.title
        }
        // Sintel has a cached hit, and that hit is chosen.
        assertEquals("Sintel.2010.1080p.WEB", failOver { vm.playVod(sintel) })
        // the TorBox stream failing too falls back no further
        vm.onPlayerError("Stream failed")
        assertEquals("Stream failed", s().playerError)
        assertEquals("Sintel.2010.1080p.WEB", s().player!!.request.title)
        vm.closePlayer()
        // Big Buck Bunny has no cached hit, so the first hit is used.
        assertEquals("Big.Buck.Bunny.2008.2160p", failOver { vm.playVod(bunny) })
        vm.closePlayer()
        vm.selectCategory("11")
        Panel.waitFor { s().vodItems.singleOrNull()?.title == "Tears of Steel" }
        val tears = s().vodItems.single()
        assertEquals("Nothing on TorBox for Tears of Steel", failOver { vm.playVod(tears) })
        // A second error in the same playback is shown as it is and starts no further search, so
        // the status stays null.
        vm.onPlayerError("Source error again")
        assertEquals("Source error again", s().playerError)
        assertNull(s().searchTorboxStatus)
        // a new playback gets its own attempt
        assertEquals("Nothing on TorBox for Tears of Steel", failOver { vm.playVod(tears) })
        vm.closePlayer()
        vm.selectSection(AppSection.Shows)
        Panel.waitFor { s().selectedSeries != null }
        vm.selectSeries(s().selectedSeries!!)
        Panel.waitFor { s().episodes.isNotEmpty() }
        val ep = s().episodes.first { it.season == 1 && it.episodeNum == 2 }
        // The fallback also covers episodes; the played title carries the S01E02 file name.
        assertEquals("Open.Skies.S01.1080p.S01E02.mp4", failOver { vm.playEpisode(ep) })
        vm.closePlayer()
    }

    @Test
    fun premiumizeResolvesPollsAndPlaysAndPollingStops() {
        val vm = welcomeVm()
        val s = { vm.state.value }
        vm.updatePremiumizeMagnet(" ")
        vm.resolvePremiumize()
        // A blank entry is rejected at once, without setting busy.
        assertEquals("Paste a magnet link or info-hash", s().premiumizeError)
        assertFalse(s().premiumizeBusy)
        vm.updatePremiumizeMagnet("not a magnet")
        vm.resolvePremiumize()
        // Text that is not a magnet link is rejected only after the request, so the test waits for
        // busy to clear.
        Panel.waitFor { !s().premiumizeBusy }
        assertEquals("Not a magnet link", s().premiumizeError)
        // cancel stops the poll loop
        vm.updatePremiumizeMagnet(magnet("First.Try"))
        vm.resolvePremiumize()
        Panel.waitFor { s().premiumizeResult != null }
        assertEquals("downloading", s().premiumizeResult!!.status)
        // A transfer that is still downloading keeps a poll queued until polling is cancelled.
        assertFalse(nothingScheduled())
        vm.cancelPremiumizePolling()
        assertTrue(nothingScheduled())
        // polled to ready, then it stops
        vm.updatePremiumizeMagnet(magnet("Second.Try"))
        vm.resolvePremiumize()
        val progress = mutableListOf<Double>()
        tick { s().premiumizeResult?.let { progress += it.progress }; s().premiumizeResult?.isReady == true }
        assertEquals(listOf(0.0, 0.33, 0.67, 1.0), progress.distinct())
        assertTrue(nothingScheduled())
        val r = s().premiumizeResult!!
        vm.playPremiumizeResult()
        assertEquals(AppRoute.Player, s().route)
        assertEquals("Second.Try.mp4", s().player!!.request.title)
        // The transfer id appears in both the download URL and the content id.
        assertEquals("${Panel.url}/dl/premiumize/${r.transferId}/Second.Try.mp4", s().player!!.request.url)
        assertEquals("premiumize:${r.transferId}", s().player!!.request.contentId)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
