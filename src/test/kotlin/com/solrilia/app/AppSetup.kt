package com.solrilia.app

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.media3.ui.PlayerView
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** A fresh view model once the bootstrap has brought it to Welcome. */
internal fun welcomeVm() = AppViewModel(RuntimeEnvironment.getApplication()).also { vm ->
    Panel.waitFor { vm.state.value.route == AppRoute.Welcome }
}

/** Signs the activity's [vm] in to the stand-in's Xtream service as demo, as the Login screen does; returns on TV. */
internal fun signIn(vm: AppViewModel): AppViewModel {
    Panel.waitFor { vm.state.value.route == AppRoute.Welcome }
    vm.selectService(vm.state.value.endpoints.first { it.id == "xtream" })
    vm.setUsername(Panel.USER)
    vm.setPassword(Panel.PASS)
    vm.login()
    Panel.waitFor { vm.state.value.route == AppRoute.Ready }
    vm.enterMain()
    Panel.waitFor { vm.state.value.channels.isNotEmpty() }
    return vm
}

/** The ExoPlayer views on screen (the full-screen player or the live preview). */
internal fun playerViews(v: View): List<PlayerView> =
    (if (v is PlayerView) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { playerViews(g.getChildAt(it)) } } ?: emptyList())

/**
 * Lets the next activity's view model get this test's application: androidx keeps the first one it
 * sees in a static factory, so a later test's view model would read that test's preferences.
 */
internal fun freshViewModelFactory() = object : ExternalResource() {
    override fun before() {
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
