/*
 * Covers signing in from the welcome view model: typed credentials per provider, validation and
 * server errors shown on Login, the credential-free m3u_url mode, and the pairing-code flow. The
 * signIn extension makes the calls the Login screen would make, in order, and tests then wait on
 * the route and busy changes that follow. Pairing waits run the test clock so the view model's
 * polling delays pass. Claims go straight to the panel server over HTTP, as another device would
 * send them.
 */
package com.solrilia.app

import com.solrilia.app.data.ProviderType
import com.solrilia.app.data.ServiceEndpoint
import com.solrilia.app.data.SessionStore
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** Signing in: typed credentials per provider type, validation and errors, pairing code. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is built from the application only once the Robolectric runner has set it
     * up.
     */
    private val session by lazy { SessionStore(app) }

    /**
     * Selects the service before the credentials are typed and calls login last.
     */
    private fun AppViewModel.signIn(e: ServiceEndpoint, user: String, pass: String) {
        selectService(e)
        setUsername(user)
        setPassword(pass)
        login()
    }

    /** Waits while the fake clock runs, so the pairing poll's delays elapse. */
    private fun waitRunningClock(done: () -> Boolean) =
        Panel.waitFor { advanceMain(500); done() }

    @Test
    fun signsInWithEachProviderType() {
        val vm = welcomeVm()
        for (e in vm.state.value.endpoints) {
            vm.signIn(e, Panel.USER, Panel.PASS)
            // Processing is the route while login runs; any other route means it finished, and the
            // next assertion checks which.
            Panel.waitFor { vm.state.value.route != AppRoute.Processing }
            // The provider type's name is the assertion message, so a failure names the provider.
            assertEquals(e.type.name, AppRoute.Ready, vm.state.value.route)
            assertEquals(Panel.USER, vm.state.value.account?.username)
            assertTrue(session.hasSession() && session.serviceId() == e.id)
            // Moves from Ready to Main, where the channels then load.
            vm.enterMain()
            assertEquals(AppRoute.Main, vm.state.value.route)
            // A playlist parses to no channels here (hidden patterns), so only the portal and library list them.
            if (e.type != ProviderType.M3U) Panel.waitFor { vm.state.value.channels.any { it.name == "Stand-in News" } }
        }
        // Also pins the order in which the loop above visited the providers.
        assertEquals(listOf(ProviderType.XTREAM, ProviderType.NATIVE, ProviderType.M3U), vm.state.value.endpoints.map { it.type })
    }

    @Test
    fun loginValidationAndErrors() {
        val vm = welcomeVm()
        val xtream = vm.state.value.endpoints.first()
        // Runs one sign-in, waits until the route is back on Login with busy off, then returns the
        // error shown.
        fun error(e: ServiceEndpoint, user: String, pass: String): String? {
            vm.signIn(e, user, pass)
            Panel.waitFor { vm.state.value.route == AppRoute.Login && !vm.state.value.busy }
            return vm.state.value.loginError
        }
        // A password of a single space counts as missing, the same as an empty username.
        assertEquals("Enter username and password", error(xtream, Panel.USER, " "))
        assertEquals("Enter username and password", error(xtream, "", Panel.PASS))
        // An endpoint with only an id set is rejected before any request.
        assertEquals("Service is not configured", error(ServiceEndpoint(id = "none"), Panel.USER, Panel.PASS))
        assertEquals("Invalid username or password", error(xtream, Panel.USER, "wrong"))
        assertEquals("Account expired", error(xtream, "expired", "expired123"))
        // None of the failed attempts left a session behind.
        assertFalse(session.hasSession())
        // The "m3u_url" mode needs no credentials: the playlist URL alone signs in.
        val playlist = ServiceEndpoint(id = "url", type = ProviderType.M3U, loginMode = "m3u_url",
            m3uUrl = "${Panel.url}/get.php?username=${Panel.USER}&password=${Panel.PASS}")
        vm.signIn(playlist, "", "")
        Panel.waitFor { vm.state.value.route == AppRoute.Ready }
        assertEquals(null, vm.state.value.loginError)
    }

    /**
     * POSTs the test account's credentials as a form body to a claim URL and returns the HTTP
     * status, the way a second device would claim a code.
     */
    private fun claim(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write("username=${Panel.USER}&password=${Panel.PASS}".toByteArray()) }
        responseCode
    }

    @Test
    fun pairingCodeSignsInOnceClaimedAndCancelStopsPolling() {
        val vm = welcomeVm()
        vm.selectService(vm.state.value.endpoints.first())
        vm.startQrPairing()
        assertEquals(AppRoute.QrLogin, vm.state.value.route)
        waitRunningClock { vm.state.value.qrCode.isNotBlank() }
        val s = vm.state.value
        assertTrue(s.qrPolling)
        // The pair URL carries the code as a query parameter on the panel's claim endpoint.
        assertEquals("${Panel.url}/api/v1/pair/claim?code=${s.qrCode}", s.qrPairUrl)
        vm.cancelQrPairing()
        // Cancel returns to Login and stops polling at once, with no clock advance needed.
        assertEquals(AppRoute.Login to false, vm.state.value.route to vm.state.value.qrPolling)
        // A code claimed after its cancel signs nobody in.
        assertEquals(200, claim(s.qrPairUrl))
        // Five seconds of test clock plus short real pauses give any leftover poll a chance to
        // sign in; none may.
        repeat(10) { advanceMain(500); Thread.sleep(50) }
        assertEquals(AppRoute.Login, vm.state.value.route)
        assertFalse(session.hasSession())
        vm.startQrPairing()
        // Waits for a fresh code, since the cancelled one was already claimed.
        waitRunningClock { vm.state.value.qrCode.isNotBlank() && vm.state.value.qrCode != s.qrCode }
        assertEquals(200, claim(vm.state.value.qrPairUrl))
        waitRunningClock { vm.state.value.route == AppRoute.Ready }
        assertEquals(Panel.USER, vm.state.value.account?.username)
        // Polling stops once the claim has signed in.
        assertFalse(vm.state.value.qrPolling)
        assertTrue(session.hasSession())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
