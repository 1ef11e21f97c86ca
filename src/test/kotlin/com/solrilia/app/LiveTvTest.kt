/*
 * Covers the live TV section of a signed-in Xtream session: categories, now/next and grid guide
 * data, the two zap modes, favourites, the parental lock and the EPG offset. State is read after
 * each view model call, with waits wherever the catalog or guide loads in the background. One test
 * writes _state directly to add categories the panel does not serve.
 */
package com.solrilia.app

import com.solrilia.app.data.Category
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.settings.ZapMode
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.screens.AppSection
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    /**
     * One hour in milliseconds, the shift that an EPG offset of 60 minutes produces.
     */
    private val hour = 3_600_000L

    @Test
    fun liveTvCategoriesZapFavouritesAndGuide() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        assertEquals(listOf("News", "Sports", "Adult"), s().categories.map { it.name })
        // The first category is selected after sign-in, and its channels are loaded.
        assertEquals("1", s().selectedCategoryId)
        assertEquals(listOf("101", "102"), s().channels.map { it.id })
        // now/next from the short EPG: base64 titles decoded, now on air, next follows it
        Panel.waitFor { s().epgByChannelId["102"]?.now != null }
        val guide = listOf("Global Desk", "Evening Review", "Late Edition")
        val t = System.currentTimeMillis()
        val nn = s().epgByChannelId.getValue("102")
        assertTrue(nn.now!!.startMs <= t && t < nn.now!!.endMs)
        // Next is the programme after now in the three-title rotation, wrapping from the last
        // title back to the first.
        assertEquals(guide[(guide.indexOf(nn.now!!.title) + 1) % 3], nn.next!!.title)
        assertEquals(nn.now!!.endMs, nn.next!!.startMs)

        vm.selectCategory("2")
        Panel.waitFor { s().channels.map { it.id } == listOf("201") }
        val sport = s().channels[0]
        // PREVIEW_THEN_FULL: the first pick previews (HLS, TS fallback), a second pick opens full screen
        vm.onChannelClick(sport)
        assertEquals(AppRoute.Main, s().route)
        assertEquals("${Panel.url}/live/demo/demo123/201.m3u8", s().preview!!.request.url)
        assertEquals("${Panel.url}/live/demo/demo123/201.ts", s().preview!!.fallback!!.url)
        // A second pick of the previewed channel opens it full screen and drops the preview.
        vm.onChannelClick(sport)
        assertEquals(AppRoute.Player, s().route)
        assertNull(s().preview)
        assertEquals("${Panel.url}/live/demo/demo123/201.m3u8", s().player!!.request.url)
        vm.closePlayer()
        // FULLSCREEN: nothing is previewed now, yet one pick opens full screen
        vm.updateSettings(s().settings.copy(zapMode = ZapMode.FULLSCREEN))
        // In FULLSCREEN mode, a single pick opens the player.
        vm.onChannelClick(sport)
        assertEquals(AppRoute.Player, s().route)
        vm.closePlayer()

        // favourites persist; My list shows the favourites of the chosen category
        vm.toggleFavorite(sport)
        vm.selectCategory("1")
        Panel.waitFor { s().channels.size == 2 && !s().loadingCatalog }
        vm.toggleFavorite(s().channels[0])
        assertEquals(setOf("201", "101"), s().settings.favoriteChannelIds)
        // Stored as one comma-joined string and compared as a set, so order does not matter.
        assertEquals(setOf("201", "101"), settingsPrefs().getString("favorites", "")!!.split(',').toSet())
        vm.selectSection(AppSection.MyList)
        Panel.waitFor { !s().loadingCatalog }
        // My list keeps only the favourites of the selected category: 101 here, and 201 under
        // category 2.
        assertEquals(listOf("101"), s().channels.map { it.id })
        vm.selectCategory("2")
        Panel.waitFor { !s().loadingCatalog }
        assertEquals(listOf("201"), s().channels.map { it.id })
    }

    @Test
    fun parentalLockKeywordsAndPin() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        val ids = { s().channels.map { it.id } }
        vm.selectCategory("3")
        Panel.waitFor { ids() == listOf("301") }
        vm.updateSettings(s().settings.copy(parentalPinEnabled = true, parentalPin = "4321"))
        vm.selectCategory("2")
        Panel.waitFor { ids() == listOf("201") }
        // keywords match the group's name or its id
        vm._state.update { it.copy(categories = it.categories + Category("9", "Films 18+") + Category("xxx", "Night")) }
        for (locked in listOf("3", "9", "xxx")) {
            vm.selectCategory(locked)
            // A locked pick keeps the previous category and sets an error mentioning the PIN.
            assertEquals("2", s().selectedCategoryId)
            assertTrue(s().catalogError!!.contains("PIN"))
        }
        assertEquals(listOf("201"), ids())
        // A wrong PIN returns false and leaves the lock on.
        assertFalse(vm.unlockParental("1234"))
        vm.selectCategory("3")
        assertEquals("2", s().selectedCategoryId)
        assertTrue(vm.unlockParental("4321"))
        vm.selectCategory("3")
        Panel.waitFor { ids() == listOf("301") }
        assertNull(s().catalogError)
        // Unlocking does not turn the PIN setting off.
        assertTrue(s().settings.parentalPinEnabled)
    }

    @Test
    fun guideScheduleOffsetAndRefresh() {
        val vm = signedInXtream()
        val s = { vm.state.value }
        Panel.waitFor { s().epgByChannelId.size == 2 }
        // an EPG offset of +60 min moves the now/next guide and the grid's schedule an hour later
        vm.updateSettings(s().settings.copy(epgOffsetMinutes = 60, liveLayout = LiveLayout.EPG_GRID))
        Panel.waitFor { s().epgScheduleByChannelId.size == 2 }
        val t = System.currentTimeMillis()
        val now = s().epgByChannelId.getValue("102").now!!
        // The programme counts as on air only after an hour is taken off both of its ends.
        assertTrue(now.startMs - hour <= t && t < now.endMs - hour)
        val sched = s().epgScheduleByChannelId.getValue("102")
        assertEquals(sched.sortedBy { it.startMs }, sched)
        // The grid schedule is in start order and begins with the programme on air now.
        assertEquals(now.title, sched[0].title)
        assertTrue(sched[0].startMs - hour <= t && t < sched[0].endMs - hour)
        assertTrue(s().epgScheduleByChannelId.getValue("101").size > 2)

        vm.refreshEpg()
        // refreshEpg empties the guide at once and reloads it in the background, and the same
        // programme comes back.
        assertTrue(s().epgByChannelId.isEmpty())
        assertEquals("Refreshing guide…", s().settingsMessage)
        Panel.waitFor { s().epgByChannelId.size == 2 }
        assertEquals(now, s().epgByChannelId.getValue("102").now)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
