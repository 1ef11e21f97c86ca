package com.solrilia.app

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signsInFromWelcomeToTheChannelListAndTheTileHome() {
        click("Continue")
        waitFor("Stand-in Library · This panel")
        waitFor("Stand-in Playlist · M3U")
        click("Stand-in Xtream · Xtream")
        waitFor("Welcome to Stand-in TV")
        rule.onNodeWithText("Username").performTextInput(Panel.USER)
        rule.onNodeWithText("Password").performTextInput(Panel.PASS)
        click("Sign in")
        waitFor("Signed in")
        click("Continue")
        waitFor("Stand-in News")
        click("Settings")
        // The settings list, not the sidebar.
        rule.onNode(hasScrollToNodeAction() and !hasAnyDescendant(hasText("Shows"))).performScrollToNode(hasText("Home style"))
        click("Home style")
        click("Live TV")
        waitFor("World Report 24")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
