/*
 * Drives MainActivity end to end on a landscape 960×540 dp screen against the panel server that
 * Panel starts. One test clicks through sign-in by visible texts, and the other signs the view
 * model in directly and checks the guide grid. Rule order matters: the factory rule (order 0) is
 * in effect before the compose rule (order 1) launches the activity. The class-level panel() hook
 * makes sure the server URL is set before any test reads it.
 */
package com.solrilia.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.screens.AppSection
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Through MainActivity: Welcome -> Services -> Login -> Ready -> Main's channel list, then the tile home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class NavigationTest {
    /**
     * Order 0 makes this the outer rule, so it applies before MainActivity is created by the rule
     * below.
     */
    @get:Rule(order = 0)
    val factory = freshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 20 s for a node with exactly this text, then clicks it. onNodeWithText fails if
     * more than one node matches, so the text must be unique on screen when clicked.
     */
    private fun click(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Same wait as click without the click; the test fails with a timeout if the text never
     * appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signsInFromWelcomeToTheChannelListAndTheTileHome() {
        // Welcome's Continue opens the service list; the next two waits confirm the other services
        // are listed before the Xtream one is picked.
        click("Continue")
        waitFor("Stand-in Library · This panel")
        waitFor("Stand-in Playlist · M3U")
        click("Stand-in Xtream · Xtream")
        waitFor("Welcome to Stand-in TV")
        rule.onNodeWithText("Username").performTextInput(Panel.USER)
        rule.onNodeWithText("Password").performTextInput(Panel.PASS)
        click("Sign in")
        waitFor("Signed in")
        // Continue on the Ready screen leads to Main, whose channel list must show the channel
        // name awaited next.
        click("Continue")
        waitFor("Stand-in News")
        click("Settings")
        // The settings list, not the sidebar.
        rule.onNode(hasScrollToNodeAction() and !hasAnyDescendant(hasText("Shows"))).performScrollToNode(hasText("Home style"))
        // Choosing Live TV as the home style switches Main to the tile home, and the test then
        // waits for the text it shows.
        click("Home style")
        click("Live TV")
        waitFor("World Report 24")
    }

    @Test
    fun theGuideGridShowsAProgrammeTappedInAnotherChannelsRow() {
        // Uses the AppViewModel instance that the activity's screens read, so state changes made
        // through vm appear on screen.
        val vm = signIn(ViewModelProvider(rule.activity)[AppViewModel::class.java])
        vm.selectSection(AppSection.TV)
        // A lambda rather than a value, so every call reads the latest state.
        val s = { vm.state.value }
        vm.updateSettings(s().settings.copy(liveLayout = LiveLayout.EPG_GRID))
        // Waits until channel 102 has a programme on now; its end time anchors the lookup of the
        // next programme.
        Panel.waitFor { s().epgByChannelId["102"]?.now != null }
        // the programme after the one on now, in the row of the channel that isn't focused
        val now = s().epgByChannelId.getValue("102").now!!
        // The schedule can arrive after the now entry, so this waits until it holds a programme
        // starting at or after now ends.
        Panel.waitFor { s().epgScheduleByChannelId["102"].orEmpty().any { it.startMs >= now.endMs } }
        val next = s().epgScheduleByChannelId.getValue("102").first { it.startMs >= now.endMs }.title
        waitFor(next)
        // Invokes the cell's OnClick semantics action directly instead of injecting a touch; at
        // this point exactly one node must show the title.
        rule.onNodeWithText(next).performSemanticsAction(SemanticsActions.OnClick)
        // its cell and the info panel above the grid
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(next)).fetchSemanticsNodes().size == 2 }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            // Reading the URL starts the panel server only if no earlier class in this JVM did,
            // and it does so before any activity is built.
            Panel.url
        }
    }
}
