/*
 * Drives the running MainActivity with hardware back-key events and lifecycle moves, then checks
 * where the route, preview and player end up. The view model is fetched from the activity itself,
 * so the test acts on the same instance the UI observes. back() sends a full key press, waits for
 * the UI to settle and returns the new route. The rule order makes the view model factory reset
 * happen before the activity launches.
 */
package com.solrilia.app

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class BackKeyTest {
    /**
     * Runs before the compose rule, so the activity's view model is created with this test's
     * application rather than an earlier test's.
     */
    @get:Rule(order = 0)
    val factory = freshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because the activity exists only once the compose rule has launched it.
     */
    private val vm by lazy { ViewModelProvider(rule.activity)[AppViewModel::class.java] }
    private val s get() = vm.state.value

    private fun back(): AppRoute {
        // Sends both down and up, as a real key press produces.
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        rule.waitForIdle()
        return s.route
    }

    private fun players() = playerViews(rule.activity.window.decorView).size

    @Test
    fun backKeyOnEveryRoute() {
        Panel.waitFor { s.route == AppRoute.Welcome }
        rule.waitForIdle()
        rule.onNodeWithText("Continue").performClick()
        assertEquals(AppRoute.Services, s.route)
        assertEquals(AppRoute.Welcome, back())
        val xtream = s.endpoints.first { it.id == "xtream" }
        vm.go(AppRoute.Services)
        vm.selectService(xtream)
        // Picking a service opens Login, and back from there returns to Services.
        assertEquals(AppRoute.Services, back())
        vm.selectService(xtream)
        vm.startQrPairing()
        Panel.waitFor { s.qrCode.isNotBlank() }
        // Back while QR pairing is shown stays on Login but stops the polling.
        assertEquals(AppRoute.Login, back())
        assertFalse(s.qrPolling)
        vm.setUsername(Panel.USER)
        vm.setPassword(Panel.PASS)
        vm.login()
        Panel.waitFor { s.route == AppRoute.Ready }
        // From Ready, back moves forward into Main rather than returning to Login.
        assertEquals(AppRoute.Main, back())
        Panel.waitFor { s.channels.isNotEmpty() }
        val channel = s.channels.first()
        vm.openFullscreenLive(channel)
        // Back from the full-screen player closes it and returns to Main without sending the task
        // away.
        assertEquals(AppRoute.Main, back())
        assertNull(s.player)
        assertFalse(shadowOf(rule.activity).isTaskMovedToBack)
        // a root route sends the task to the background, stopping the preview first
        vm.onChannelClick(channel)
        assertNotNull(s.preview)
        assertEquals(AppRoute.Main, back())
        assertNull(s.preview)
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
        vm.logout()
        // After logout, back on Welcome leaves the route as it is and does not finish the
        // activity.
        assertEquals(AppRoute.Welcome, back())
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun playbackStopsWhenTheAppLeavesTheForeground() {
        signIn(vm)
        val scenario = rule.activityRule.scenario
        vm.onChannelClick(s.channels.first())
        rule.waitForIdle()
        assertEquals(1, players())
        // CREATED is the stopped state; leaving the foreground drops the live preview.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(s.preview)
        scenario.moveToState(Lifecycle.State.RESUMED)
        vm.openFullscreenLive(s.channels.first())
        rule.waitForIdle()
        assertEquals(1, players())
        scenario.moveToState(Lifecycle.State.CREATED)
        // The full-screen player is closed too and the route falls back to Main, so resuming shows
        // no player view.
        assertEquals(AppRoute.Main, s.route)
        assertNull(s.player)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(0, players())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
