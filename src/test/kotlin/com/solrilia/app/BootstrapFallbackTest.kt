/*
 * Serves a chosen bootstrap JSON from a local HTTP server and checks what the view model builds
 * when most sections are left out. The server starts once per class, and its address reaches the
 * app through the solrilia.panelUrl system property. Each test starts from minimal() and may swap
 * body before asking the view model to refresh. started() waits until the bootstrap has moved the
 * route off Splash, so state read after it reflects the served JSON.
 */
package com.solrilia.app

import com.solrilia.app.data.BackdropItem
import com.solrilia.app.data.BackdropScreen
import com.solrilia.app.data.PanelClientDefaults
import com.solrilia.app.data.PanelFeatures
import com.solrilia.app.data.PanelPlayerDefaults
import com.solrilia.app.data.SessionStore
import com.solrilia.app.data.resolveScreenBackdrops
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.UiState
import com.solrilia.app.ui.defaultNavSections
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

/** A minimal bootstrap served by a fixture panel: what the app makes of the parts it leaves out. */
@RunWith(RobolectricTestRunner::class)
class BootstrapFallbackTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun serveMinimal() {
        body = minimal()
    }

    /**
     * Waits for any route other than Splash, since which route comes next depends on the served
     * endpoints.
     */
    private fun started() = AppViewModel(app).also { vm -> Panel.waitFor { vm.state.value.route != AppRoute.Splash } }

    /**
     * Lists the backdrop URLs a screen would show, using the same resolver the app uses.
     */
    private fun UiState.urls(screen: BackdropScreen) = resolveScreenBackdrops(backgrounds, tmdb, screen).items.map { it.url }

    @Test
    fun leftOutPartsFallBackToDefaults() {
        SessionStore(app).saveCredentials(Panel.USER, Panel.PASS)
        val s = started().state.value
        // Nothing saved: the entry without an id is chosen; it has no URL, so no session restore.
        assertEquals(AppRoute.Welcome, s.route)
        assertEquals("Blank", s.endpoint.displayName)
        assertEquals("Service not configured", s.bootstrapError)
        // Only bufferSeconds is served; every other player field keeps its default, which equality
        // with a default-built object checks.
        assertEquals(PanelPlayerDefaults(bufferSeconds = 8), s.playerDefaults)
        assertEquals(PanelClientDefaults(historyDays = 30), s.clientDefaults)
        assertEquals(defaultNavSections(PanelFeatures(), torboxEnabled = true), s.navSections)
        // "torbox":{"enabled":true} turns TorBox search on, while Premiumize, left out of the
        // JSON, stays off.
        assertTrue(s.torboxSearchEnabled && !s.premiumizeEnabled)
        // The blank URL entry is dropped, and the other is trimmed and given an empty title.
        assertEquals(listOf(BackdropItem("$url/t.png", "")), s.tmdb.backdrops)
        // TMDB is off Home here; panel images stay off Browse unless the panel says so.
        assertEquals(listOf("$url/c.png", "$url/t.png"), s.urls(BackdropScreen.Welcome))
        assertEquals(listOf("$url/c.png"), s.urls(BackdropScreen.Home))
        assertEquals(listOf("$url/t.png"), s.urls(BackdropScreen.Browse))
    }

    @Test
    fun savedServiceIdChoosesTheEndpointAndBackdropsRefresh() {
        SessionStore(app).saveServiceId("c")
        val vm = started()
        assertEquals("c" to null, vm.state.value.endpoint.id to vm.state.value.bootstrapError)
        // The app name comes out as the chosen entry's displayName; the JSON sets no theme.
        assertEquals("C", vm.state.value.theme.appName)
        // Swapping body changes only what the next request receives; the view model's state
        // changes after refreshBackdrops.
        body = """{"tmdb":{"enabled":false,"backdrops":[{"url":"$url/t.png"}]},
            "backgrounds":{"enabled":true,"rotate":false,"images":[{"url":"$url/d.png"},{"url":"$url/e.png"}]}}"""
        vm.refreshBackdrops()
        Panel.waitFor { vm.state.value.backgrounds.images.size == 2 }
        // Without rotation only the first panel image shows; disabled TMDB adds none.
        assertEquals(listOf("$url/d.png"), vm.state.value.urls(BackdropScreen.Login))
    }

    companion object {
        lateinit var url: String

        /**
         * Written on the test thread and read on the server's handler thread, so it is marked
         * volatile.
         */
        @Volatile
        var body = ""

        @JvmStatic
        @BeforeClass
        fun fixture() {
            // Port 0 lets the system pick a free port on the loopback address, and the real port
            // is read back after start.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/api/v1/bootstrap") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            url = "http://${server.address.hostString}:${server.address.port}"
            // Set before any view model is built, so the app reads this server's address.
            System.setProperty("solrilia.panelUrl", url)
        }

        /**
         * Holds three endpoints: b and c carry this server's URL, and the middle one has no id and
         * an empty URL. TMDB has one blank backdrop URL and one with padding around it.
         */
        fun minimal() = """{"endpoints":[{"id":"b","displayName":"B","primaryUrl":"$url"},{"displayName":"Blank","primaryUrl":""},
                {"id":"c","displayName":"C","primaryUrl":"$url"}],"player":{"bufferSeconds":8},"client":{"historyDays":30},
                "tmdb":{"enabled":true,"showOnHome":false,"backdrops":[{"url":" "},{"url":" $url/t.png "}]},
                "backgrounds":{"enabled":true,"images":[{"url":"$url/c.png","title":"C"}]},"torbox":{"enabled":true}}"""
    }
}
