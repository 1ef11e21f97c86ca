/*
 * Checks what the app does at start against the panel server. Bootstrap fills in branding,
 * features, defaults and backdrops before Welcome. A stored session signs straight into Main or,
 * if the server rejects it, opens Login with the error. Nav sections follow panel features, home
 * style and provider switches. started() builds AppViewModel on the application, with no activity,
 * and waits until the route leaves Splash and Processing, so each test sees the settled first
 * screen.
 */
package com.solrilia.app

import androidx.compose.ui.graphics.Color
import com.solrilia.app.data.BackdropScreen
import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.resolveScreenBackdrops
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.defaultNavSections
import com.solrilia.app.ui.screens.AppSection.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start against the panel stand-in: branding, features, defaults, backdrops, session restore. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Splash and Processing are passing routes; once both are left, bootstrap and any automatic
     * sign-in have finished.
     */
    private fun started(): AppViewModel = AppViewModel(app).also { vm -> Panel.waitFor { vm.state.value.route !in listOf(AppRoute.Splash, AppRoute.Processing) } }

    @Test
    fun bootstrapBrandsTheAppAndOpensWelcome() {
        val s = started().state.value
        assertEquals(AppRoute.Welcome, s.route)
        assertEquals(null, s.bootstrapError)
        with(s.theme) {
            assertEquals("Stand-in Xtream", appName) // the chosen service names the app
            assertEquals("Local test panel", tagline)
            assertEquals("Welcome to Stand-in TV", loginTitle)
            assertEquals("Local panel stand-in", loginFooter)
            assertEquals(Color(0xFFF59E0B), primary)
            assertEquals(Color(0xFF0B1020), background)
        }
        // Services keep the panel's order, and the first one becomes the selected endpoint.
        assertEquals(listOf("xtream", "library", "playlist"), s.endpoints.map { it.id })
        assertEquals("xtream", s.endpoint.id)
        assertTrue(s.features.recordings && !s.features.multiView)
        // Recordings, Torbox and Premiumize are listed because the matching feature and provider
        // switches are on.
        assertEquals(listOf(Search, TV, Movies, Shows, History, Catchup, Recordings, MyList, Torbox, Premiumize, Settings), s.navSections)
        assertEquals("SolriLia/1.0", s.playerDefaults.defaultUserAgent)
        assertEquals(14, s.clientDefaults.historyDays)
        assertEquals(listOf(15, 30, 60, 90), s.clientDefaults.sleepTimerPresetsMin)
        assertTrue(s.torboxEnabled && s.torboxSearchEnabled && s.premiumizeEnabled)
        // Panel backdrops lead, TMDB ones follow; panel images stay off Browse.
        val all = listOf("panel-1", "panel-2", "tmdb-sintel", "tmdb-tears")
        for (screen in listOf(BackdropScreen.Welcome, BackdropScreen.Login, BackdropScreen.Home)) {
            val b = resolveScreenBackdrops(s.backgrounds, s.tmdb, screen)
            // Compares only file names without .png, so the server's host and port do not matter.
            assertEquals(all, b.items.map { it.url.substringAfterLast('/').removeSuffix(".png") })
            // Welcome, Login and Home all rotate every 12 s.
            assertEquals(12, b.intervalSec)
        }
        val browse = resolveScreenBackdrops(s.backgrounds, s.tmdb, BackdropScreen.Browse)
        // Browse drops the two panel images and keeps the two TMDB ones, on a 10 s interval.
        assertEquals(all.drop(2), browse.items.map { it.url.substringAfterLast('/').removeSuffix(".png") })
        assertEquals(10, browse.intervalSec)
    }

    @Test
    fun storedSessionSignsInAgainAndSignOutForgetsIt() {
        val session = SessionStore(app)
        // With credentials and a service id stored, start signs in on library and goes to Main
        // without Login.
        session.saveCredentials(Panel.USER, Panel.PASS)
        session.saveServiceId("library")
        val vm = started()
        assertEquals(AppRoute.Main, vm.state.value.route)
        assertEquals("library", vm.state.value.endpoint.id)
        assertEquals(Panel.USER, vm.state.value.account?.username)
        // Waits for channels, so logout is checked for clearing loaded data as well.
        Panel.waitFor { vm.state.value.channels.isNotEmpty() }
        vm.logout()
        val s = vm.state.value
        assertEquals(AppRoute.Welcome, s.route)
        assertTrue(s.password.isEmpty() && s.account == null && s.channels.isEmpty())
        assertFalse(session.hasSession())
        // Logout forgets the credentials but keeps the chosen service.
        assertEquals("library", session.serviceId())
    }

    @Test
    fun rejectedStoredSessionOpensLoginWithTheError() {
        // A wrong password is stored, so start tries it and the server rejects it.
        SessionStore(app).saveCredentials(Panel.USER, "wrong")
        val s = started().state.value
        assertEquals(AppRoute.Login, s.route)
        assertEquals("Invalid username or password", s.loginError)
        // The username is kept for a retry, the password is cleared, and the rejected session is
        // removed.
        assertEquals(Panel.USER to "", s.username to s.password)
        assertFalse(SessionStore(app).hasSession())
    }

    @Test
    fun navSectionsFollowFeaturesHomeStyleAndSwitches() {
        val off = PanelFeatures(live = false, vod = false, series = false, favorites = false, search = false, catchup = false, history = false)
        // With every listed feature off, only Settings remains.
        assertEquals(listOf(Settings), defaultNavSections(off))
        // Turning live on with the TILES home style puts Home ahead of TV, and premiumizeEnabled
        // adds Premiumize.
        assertEquals(listOf(Home, TV, Premiumize, Settings), defaultNavSections(off.copy(live = true), HomeStyle.TILES, premiumizeEnabled = true))
        // Default features with TorBox on list Torbox, but neither Recordings nor Premiumize,
        // unlike the bootstrapped list above.
        assertEquals(listOf(Search, TV, Movies, Shows, History, Catchup, MyList, Torbox, Settings), defaultNavSections(PanelFeatures(), torboxEnabled = true))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            // Makes sure the panel server is running and its URL is set before started() builds
            // any view model.
            Panel.url
        }
    }
}
