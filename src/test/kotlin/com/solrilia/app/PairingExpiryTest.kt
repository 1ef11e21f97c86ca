/*
 * Starts its own panel server with a one-second pairing TTL and asks the welcome view model for a
 * pairing code on the first service. It then lets the code run out and checks that polling ends
 * with the expiry message. The route must stay on QrLogin, and no session may be stored.
 */
package com.solrilia.app

import com.solrilia.app.data.SessionStore
import com.solrilia.app.ui.AppRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 4: a pairing code that runs out stops polling and says so (the stand-in's codes last 1 s here). */
@RunWith(RobolectricTestRunner::class)
class PairingExpiryTest {
    @Test
    fun expiredCodeStopsPolling() {
        val vm = welcomeVm()
        vm.selectService(vm.state.value.endpoints.first())
        vm.startQrPairing()
        Panel.waitFor { vm.state.value.qrCode.isNotBlank() }
        // A real sleep past the 1 s TTL, because the server process measures expiry on wall-clock
        // time while the app's polling runs on the test clock.
        Thread.sleep(1_100)
        // Moves the main clock 500 ms per pass so poll delays elapse and a later poll sees the
        // expired code.
        Panel.waitFor { advanceMain(500); !vm.state.value.qrPolling }
        assertEquals("This code expired — try again", vm.state.value.qrError)
        assertEquals(AppRoute.QrLogin, vm.state.value.route)
        assertFalse(SessionStore(RuntimeEnvironment.getApplication()).hasSession())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            // Calls start directly rather than Panel.url, so the system property points at a
            // server launched with --pair-ttl 1, replacing any URL an earlier class set.
            Panel.start("--pair-ttl", "1")
        }
    }
}
