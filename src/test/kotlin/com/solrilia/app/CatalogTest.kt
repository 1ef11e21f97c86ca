/*
 * Covers movies, series, search and playback resume on a signed-in Xtream session, and unit-checks
 * the VOD sort orders and the resume thresholds. Section and category changes load in the
 * background, so each is followed by a wait on loadingCatalog or on the list it fills. Resume
 * works through onPlaybackProgress, which stores a position per content id. The next playVod or
 * playEpisode for that content reads the position back as startPositionMs.
 */
package com.solrilia.app

import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.VodItem
import com.solrilia.app.settings.VodSort
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.screens.AppSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Test
    fun moviesSortedDetailsAndResume() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        vm.selectSection(AppSection.Movies)
        Panel.waitFor { !s().loadingCatalog }
        assertEquals(listOf("Animation", "Science Fiction"), s().categories.map { it.name })
        // The default sort is by name, and the first film is selected as soon as the list loads.
        assertEquals(listOf("Big Buck Bunny", "Sintel"), s().vodItems.map { it.title })
        assertEquals("Big Buck Bunny", s().selectedVod?.title)
        vm.updateSettings(s().settings.copy(vodSort = VodSort.RATING))
        // Rating sort reorders the loaded list at once, with no wait needed.
        assertEquals(listOf("Sintel", "Big Buck Bunny"), s().vodItems.map { it.title })
        vm.selectCategory("11")
        Panel.waitFor { !s().loadingCatalog }
        val film = s().vodItems.single()
        vm.selectVod(film)
        // Plot and duration appear only after selectVod, so they come from the film's detail data
        // rather than from the list.
        assertEquals("Scientists try to save the world from robots.", s().selectedVod!!.plot)
        assertEquals("00:12:14", s().selectedVod!!.duration)

        vm.playVod(film)
        assertEquals(AppRoute.Player, s().route)
        assertEquals("${Panel.url}/movie/demo/demo123/1004.mp4", s().player!!.request.url)
        assertEquals(0L, s().player!!.options.startPositionMs)
        // 300 000 of 734 000 ms is about 41 %, so the position is kept and the next play resumes
        // there.
        vm.onPlaybackProgress(s().player!!.options.contentId, 300_000, 734_000)
        vm.closePlayer()
        vm.playVod(film)
        assertEquals(300_000L, s().player!!.options.startPositionMs)
    }

    @Test
    fun seriesEpisodesAndResume() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        vm.selectSection(AppSection.Shows)
        Panel.waitFor { !s().loadingCatalog }
        assertEquals(listOf("Documentary"), s().categories.map { it.name })
        val show = s().seriesItems.single()
        assertEquals("Open Skies", s().selectedSeries?.title)
        vm.selectSeries(show)
        Panel.waitFor { !s().loadingCatalog }
        val eps = s().episodes
        // Episodes come out ordered by season, then by episode; eps[3] is S02E01.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), eps.map { it.season to it.episodeNum })
        val ep = eps[3]
        vm.playEpisode(ep)
        assertEquals(AppRoute.Player, s().route)
        // The player title joins the series title and the episode title with " · ".
        assertEquals("Open Skies · Open Skies - S02E01 - Polar Route", s().player!!.request.title)
        assertEquals("${Panel.url}/series/demo/demo123/${ep.id}.mp4", s().player!!.request.url)
        vm.onPlaybackProgress(s().player!!.options.contentId, 200_000, 1_000_000)
        vm.closePlayer()
        vm.playEpisode(eps[4])
        // Positions are kept per episode, so only the episode that was played resumes.
        assertEquals(0L, s().player!!.options.startPositionMs)
        vm.closePlayer()
        vm.playEpisode(ep)
        assertEquals(200_000L, s().player!!.options.startPositionMs)
    }

    @Test
    fun searchIsDebouncedAcrossChannelsMoviesSeriesAndTorbox() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        vm.selectSection(AppSection.Search)
        vm.setSearchQuery("open")
        // 280 ms is the debounce delay; advancing the main clock by that much lets the pending
        // search run.
        advanceMain(280)
        Panel.waitFor { s().searchTorboxTitle.isNotEmpty() && !s().searchTorboxBusy }
        assertEquals(listOf("Open Skies"), s().searchSeries.map { it.title })
        assertTrue(s().searchVod.isEmpty() && s().searchChannels.isEmpty())
        assertEquals("Open Skies", s().searchTorboxTitle)
        assertEquals(2, s().searchTorbox.size)
        // typing again within 280 ms replaces the pending search; only the last query runs
        vm.setSearchQuery("new")
        advanceMain(279)
        vm.setSearchQuery("sin")
        advanceMain(279)
        // Neither "new" nor "sin" has run yet, so the results for "open" still stand.
        assertEquals(listOf("Open Skies"), s().searchSeries.map { it.title })
        assertTrue(s().searchChannels.isEmpty())
        // This last millisecond completes 280 ms since "sin", so only that query runs.
        advanceMain(1)
        assertEquals(listOf("Sintel"), s().searchVod.map { it.title })
        assertTrue(s().searchSeries.isEmpty() && s().searchChannels.isEmpty())
        Panel.waitFor { s().searchTorboxTitle == "Sintel" && !s().searchTorboxBusy }
        assertTrue(s().searchTorbox.first().cached)
        vm.setSearchQuery("news")
        advanceMain(280)
        assertEquals(listOf("Stand-in News"), s().searchChannels.map { it.name })
        // under two characters clears every list
        vm.setSearchQuery("n")
        advanceMain(280)
        // The catalog lists and the TorBox results are all cleared, and no TorBox error is left.
        assertTrue(s().searchChannels.isEmpty() && s().searchTorbox.isEmpty())
        assertNull(s().searchTorboxError)
    }

    @Test
    fun vodSortOrders() {
        val items = listOf(
            VodItem("1", "apple", year = "1999", rating = ""),
            VodItem("2", "Banana", year = "2021", rating = "7.5"),
            VodItem("3", "cherry", year = "2010", rating = "8"),
        )
        val repo = MediaRepository()
        val titles = { sort: VodSort -> repo.sortVod(items, sort).map { it.title } }
        // Name order ignores case; plain character order would put "Banana" before "apple".
        assertEquals(listOf("apple", "Banana", "cherry"), titles(VodSort.NAME))
        // Date order sorts by year, newest first.
        assertEquals(listOf("Banana", "cherry", "apple"), titles(VodSort.DATE))
        // Rating order sorts highest first, with the blank rating last.
        assertEquals(listOf("cherry", "Banana", "apple"), titles(VodSort.RATING))
    }

    @Test
    fun resumePositionsAndWatchedMark() {
        // Built without an activity; positions go to the preferences that settingsPrefs() reads.
        val vm = AppViewModel(RuntimeEnvironment.getApplication())
        Panel.waitFor { vm.state.value.route == AppRoute.Welcome }
        val prefs = settingsPrefs()
        vm.onPlaybackProgress("vod:1", 4_000, 100_000)
        // 4 % of the way in is too early for a position to be saved.
        assertFalse(prefs.contains("pos_vod:1"))
        vm.onPlaybackProgress("vod:1", 91_000, 100_000)
        assertEquals(91_000L, prefs.getLong("pos_vod:1", 0))
        assertFalse(prefs.getBoolean("watched_vod:1", false))
        vm.playVod(VodItem("1", "Film"))
        assertEquals(91_000L, vm.state.value.player!!.options.startPositionMs)
        // past 92 % the item counts as watched and starts from the beginning again
        vm.onPlaybackProgress("vod:1", 93_000, 100_000)
        assertTrue(prefs.getBoolean("watched_vod:1", false))
        assertFalse(prefs.contains("pos_vod:1"))
        // an unknown duration never marks watched
        vm.onPlaybackProgress("vod:2", 99_000, 0)
        assertFalse(prefs.getBoolean("watched_vod:2", false))
        // With resumePlayback off, progress is not saved and playback starts from 0.
        vm.updateSettings(vm.state.value.settings.copy(resumePlayback = false))
        vm.onPlaybackProgress("vod:3", 50_000, 100_000)
        assertFalse(prefs.contains("pos_vod:3"))
        vm.playVod(VodItem("2", "Other"))
        assertEquals(0L, vm.state.value.player!!.options.startPositionMs)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
