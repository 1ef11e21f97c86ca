/*
 * Exercises playback through MainActivity on a landscape screen: fallback and TorBox lookup on
 * failure, resume positions, the sleep timer, and handing a live stream to an external player.
 * Each test signs the activity's view model in on first use of vm, then drives it by calls rather
 * than clicks. Checks cover both the state and the single player view found in the window.
 * Panel.waitFor pumps the main looper, while rule.waitForIdle lets Compose recompose before
 * assertions on nodes or on player().
 */
package com.solrilia.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.screens.AppSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerTest {
    @get:Rule(order = 0)
    val factory = freshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy so that the compose rule has launched the activity before the view model is fetched and
     * signed in.
     */
    private val vm by lazy { signIn(ViewModelProvider(rule.activity)[AppViewModel::class.java]) }
    /**
     * A getter, so each read returns the current state snapshot.
     */
    private val s get() = vm.state.value

    /** Waits on the player, moving the clock on (ExoPlayer's own looper runs by it) and letting the screen recompose. */
    private fun await(done: () -> Boolean) = Panel.waitFor { advanceMain(100); rule.waitForIdle(); done() }

    /**
     * Null when the view tree holds no player view, or more than one; the tests treat null as the
     * player being closed.
     */
    private fun player() = playerViews(rule.activity.window.decorView).singleOrNull()?.player
    /**
     * The URI of the item the player is on now, used to tell the primary stream from the fallback.
     */
    private fun playing() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun playerFallsBackThenShowsErrorAndClockAndBackClosesIt() {
        vm.selectSection(AppSection.Catchup)
        // Catchup programmes load asynchronously after the section is selected, so the list is
        // awaited before the first one is played.
        Panel.waitFor { s.catchupProgrammes.isNotEmpty() }
        vm.playCatchup(s.catchupProgrammes.first())
        rule.waitForIdle()
        // Read before playback fails; this is the URL the player is expected to end on after it
        // switches.
        val fallback = s.player!!.fallback!!.url
        assertEquals(AppRoute.Player, s.route)
        // the stand-in's streams are no media: the player moves to the fallback, then reports the error
        await { s.playerError != null }
        rule.waitForIdle()
        // After falling back, the player's current item must be the fallback URL, not the original
        // stream.
        assertEquals(fallback, playing())
        rule.onNodeWithText(s.playerError!!).assertIsDisplayed()
        // Matches any node whose text is exactly two digits, a colon and two digits, so the player
        // clock is found without knowing the time.
        rule.onNode(SemanticsMatcher("clock") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) }
        }).assertIsDisplayed()
        // System back closes the player: the route returns to Main and the player view leaves the
        // tree.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(AppRoute.Main, s.route)
        assertNull(player())
    }

    @Test
    fun movieResumesWhereItStoppedSavesThePositionOnCloseAndFallsBackToTorbox() {
        vm.selectSection(AppSection.Movies)
        vm.selectCategory("11")
        // Category 11 must hold exactly one item, movie 1004; singleOrNull is null while the list
        // is empty or has several items.
        Panel.waitFor { s.vodItems.singleOrNull()?.id == "1004" }
        val movie = s.vodItems.single()
        // Stores a 120 s position (of 740 s) for content id vod:1004, so playVod opens the player
        // at 120 000 ms.
        vm.onPlaybackProgress("vod:1004", 120_000, 740_000)
        vm.playVod(movie)
        rule.waitForIdle()
        assertEquals(120_000L, player()!!.currentPosition)
        // the stream fails; with TorBox on, the app looks the movie up there and shows the outcome
        await { s.playerError == "Nothing on TorBox for Tears of Steel" }
        rule.waitForIdle()
        rule.onNodeWithText("Nothing on TorBox for Tears of Steel").assertIsDisplayed()
        // Seeks to 300 s before closing, so that the saved value differs from the seeded 120 s and
        // proves closePlayer wrote it.
        player()!!.seekTo(300_000)
        vm.closePlayer()
        rule.waitForIdle()
        // Positions are stored in milliseconds under pos_ followed by the content id.
        assertEquals(300_000L, settingsPrefs().getLong("pos_vod:1004", 0))
        vm.playVod(movie)
        rule.waitForIdle()
        assertEquals(300_000L, player()!!.currentPosition)
        // TorBox has Sintel: its stream replaces the failed one in the open player, and its own error shows
        vm.selectCategory("10")
        Panel.waitFor { s.vodItems.any { it.title == "Sintel" } }
        vm.playVod(s.vodItems.first { it.title == "Sintel" })
        // Waits for both steps: the request switching to a torbox: content id after the lookup,
        // and then that stream's own error.
        await { s.player!!.request.contentId.startsWith("torbox:") && s.playerError != null }
        rule.waitForIdle()
        // The open player now plays the TorBox URL, so the failed stream was replaced without
        // closing the player.
        assertEquals(s.player!!.request.url, playing())
        rule.onNodeWithText(s.playerError!!).assertIsDisplayed()
    }

    @Test
    fun sleepTimerClosesThePlayerAndAnAllowedExternalPlayerGetsTheStream() {
        val channel = s.channels.first()
        vm.openFullscreenLive(channel)
        // Sets a one-minute timer; the screen shows the remaining time as a note.
        vm.setSleepTimerMinutes(1)
        rule.waitForIdle()
        rule.onNodeWithText("Sleep in 1 min").assertIsDisplayed()
        // At 59 s of test clock the timer has not fired; one more second closes the player, so it
        // fires at the 60 s mark.
        advanceMain(59_000)
        assertEquals(AppRoute.Player, s.route)
        advanceMain(1_000)
        rule.waitForIdle()
        assertEquals(AppRoute.Main, s.route)
        assertEquals("Sleep timer stopped playback", s.statusNote)
        assertNull(player())
        // 0 turns the timer off before the next open.
        vm.setSleepTimerMinutes(0)
        vm.updateSettings(s.settings.copy(openExternalPlayer = true))
        // With openExternalPlayer on, the route stays on Main and no player view is created; a
        // chooser intent is started instead.
        vm.openFullscreenLive(channel)
        rule.waitForIdle()
        assertEquals(AppRoute.Main, s.route)
        // nextStartedActivity returns the next activity the shadow recorded and removes it from
        // the queue.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated on newer APIs but still returns the wrapped
        // intent here.
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The live URL is built from the panel URL, the account's username and password, and the
        // channel id, with an m3u8 extension.
        assertEquals("${Panel.url}/live/demo/demo123/${channel.id}.m3u8", view.dataString)
        assertEquals("video/*", view.type)
        assertEquals(channel.name, view.getStringExtra("title"))
        assertNull(player())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            // Makes sure the panel server is running and its URL is set before any test in this
            // class starts the activity.
            Panel.url
        }
    }
}
