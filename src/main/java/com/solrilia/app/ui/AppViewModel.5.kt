package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.BuildConfig
import com.solrilia.app.data.PairingApi
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.settings.SettingsStore
import com.solrilia.app.ui.screens.AppSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val store = SettingsStore(application)
    // Panel URL fixed at build time.
    private val panelUrl = BuildConfig.PANEL_URL

    private var qrJob: Job? = null

    fun startQrPairing() {
        // Cancelling any earlier pairing keeps a single poll loop writing the QR fields.
        qrJob?.cancel()
        _state.update { it.copy(route = AppRoute.QrLogin, qrCode = "", qrPairUrl = "", qrFetching = true, qrError = null) }
        qrJob = viewModelScope.launch {
            try {
                val api = PairingApi(panelUrl)
                val session = api.start()
                _state.update { it.copy(qrCode = session.code, qrPairUrl = session.pairUrl) }
                // expiresIn is in seconds, so an expiresIn of 120 puts the deadline 120000 ms from
                // now.
                val deadline = System.currentTimeMillis() + session.expiresIn * 1000L
                // The first poll runs 3 s after the code is shown. Cancelling qrJob ends the loop
                // at the next isActive check or inside delay.
                while (isActive && System.currentTimeMillis() < deadline) {
                    kotlinx.coroutines.delay(3000)
                    val poll = api.poll(session.code, session.pairToken)
                    when (poll.status) {
                        "claimed" -> {
                            _state.update { it.copy(qrFetching = false) }
                            // Log in with the credentials the panel released to
                            // this pairing.
                            performLogin(poll.username, poll.password)
                            // Returning here ends the job, so the expiry message below is not
                            // shown after a login.
                            return@launch
                        }
                        "expired", "invalid" -> {
                            _state.update { it.copy(qrFetching = false, qrError = "This code expired — try again") }
                            return@launch
                        }
                        else -> {} // any other status: keep polling
                    }
                }
                // Reached only when the deadline passes with no claimed, expired or invalid
                // status.
                _state.update { it.copy(qrFetching = false, qrError = "This code expired — try again") }
            } catch (e: Exception) {
                _state.update { it.copy(qrFetching = false, qrError = e.publicError("Could not start pairing")) }
            }
        }
    }

    fun cancelQrPairing() {
        qrJob?.cancel()
        _state.update { it.copy(route = AppRoute.Login, qrFetching = false) }
    }

    fun enterMain() {
        val s = _state.value.settings
        val defaultSection = if (s.homeStyle == HomeStyle.TILES) AppSection.Home else AppSection.TV
        // Restore the saved section if this panel still offers it; otherwise
        // fall back to the first section that is not Settings.
        val nav = _state.value.navSections
        // valueOf throws on an unknown or blank saved name, which falls back to the home-style
        // default.
        val saved = runCatching { AppSection.valueOf(s.lastSection) }
            .getOrDefault(defaultSection)
            .takeIf { it in nav && it != AppSection.Settings }
            ?: nav.firstOrNull { it != AppSection.Settings }
            ?: AppSection.TV
        _state.update {
            it.copy(
                route = AppRoute.Main,
                section = saved,
                recentHistory = store.loadHistory(),
            )
        }
        selectSection(saved)
    }

}
