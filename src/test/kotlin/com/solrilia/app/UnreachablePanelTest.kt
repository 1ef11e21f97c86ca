/*
 * Checks that a view model whose panel address has no listener leaves the splash route for the
 * welcome route, showing the connection failure as both the bootstrap error and the login error.
 * The class setup sets that address before any view model is built.
 */
package com.solrilia.app

import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

/** The panel URL is a port nobody listens on. */
@RunWith(RobolectricTestRunner::class)
class UnreachablePanelTest {
    @Test
    fun unreachablePanelOpensWelcomeWithTheError() {
        val vm = AppViewModel(RuntimeEnvironment.getApplication())
        Panel.waitFor { vm.state.value.route != AppRoute.Splash }
        val s = vm.state.value
        assertEquals(AppRoute.Welcome, s.route)
        assertEquals("Unable to reach service", s.bootstrapError)
        assertEquals("Unable to reach service", s.loginError)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun closedPort() {
            // Port 0 lets the system pick a free port, and closing the socket at once leaves
            // nothing listening there.
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("solrilia.panelUrl", "http://${InetAddress.getLoopbackAddress().hostAddress}:$port")
        }
    }
}
