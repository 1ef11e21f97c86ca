package com.solrilia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrilia.app.data.MediaRepository
import com.solrilia.app.data.ProviderType
import com.solrilia.app.data.ServiceEndpoint
import com.solrilia.app.data.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val media = MediaRepository()
    private val sessionStore = SessionStore()

    private val _state = MutableStateFlow(UiState())

    // Signs in again with the stored credentials, or falls back to the welcome screen when none are stored.
    private suspend fun restoreSession() {
        val u = sessionStore.username()
        val p = sessionStore.password()
        val e = _state.value.endpoint
        // Only the "m3u_url" login mode may restore with a blank password. A blank username always
        // goes to Welcome.
        if (u.isBlank() || (p.isBlank() && e.loginMode != "m3u_url")) {
            _state.update { it.copy(route = AppRoute.Welcome) }
            return
        }
        _state.update { it.copy(route = AppRoute.Processing, loading = true, error = null, username = u, password = p) }
        try {
            val account = media.login(e, u, p, null)
            _state.update {
                it.copy(
                    account = account,
                    loading = false,
                    settingsStatus = sanitizeText(account.message)
                )
            }
            enterMain()
        } catch (ex: Exception) {
            // A failed restore drops the stored credentials, so the next restore goes to Welcome
            // instead of retrying them. The username stays in state to prefill the login form.
            sessionStore.clear()
            _state.update { it.copy(route = AppRoute.Login, loading = false, password = "", error = publicError(ex, "Session expired — sign in again")) }
        }
    }

    private suspend fun performLogin(username: String, password: String) {
        val e = _state.value.endpoint
        _state.update { it.copy(route = AppRoute.Processing, loading = true, error = null, username = username, password = password) }
        try {
            val account = media.login(e, username, password, null)
            // Credentials and service id are persisted only after login succeeds, so a failed
            // attempt keeps whatever was stored before.
            sessionStore.saveCredentials(username, password)
            sessionStore.saveServiceId(e.id)
            _state.update {
                it.copy(
                    route = AppRoute.Ready,
                    loading = false,
                    account = account,
                    settingsStatus = sanitizeText(account.message)
                )
            }
        } catch (ex: Exception) {
            _state.update { it.copy(route = AppRoute.Login, loading = false, error = publicError(ex, "Login failed")) }
        }
    }

    /**
     * Navigating also clears any error and closes the media modal.
     */
    fun go(route: AppRoute) = _state.update { it.copy(route = route, error = null, modalMedia = null) }

    fun selectService(endpoint: ServiceEndpoint) {
        sessionStore.saveServiceId(endpoint.id)
        _state.update {
            it.copy(
                endpoint = endpoint,
                route = AppRoute.Login,
                theme = it.theme.copy(
                    displayName = endpoint.displayName,
                    providerType = endpoint.type.name.lowercase(),
                    lockServer = endpoint.lockServer
                ),
                error = null
            )
        }
    }

    fun setUsername(v: String) = _state.update { it.copy(username = v) }
    fun setPassword(v: String) = _state.update { it.copy(password = v) }

    fun login() {
        // The launched login uses this snapshot, not edits made after the call.
        val s = _state.value
        // M3U services in "m3u_url" mode log in without a username or password.
        val m3uOnlyLogin = s.endpoint.type == ProviderType.M3U && s.endpoint.loginMode == "m3u_url"
        if (!m3uOnlyLogin && (s.username.isBlank() || s.password.isBlank())) {
            _state.update { it.copy(error = "Enter username and password") }
            return
        }
        // At least one of the primary URL or the M3U URL must be set.
        if (s.endpoint.primaryUrl.isBlank() && s.endpoint.m3uUrl.isBlank()) {
            _state.update { it.copy(error = "Service is not configured") }
            return
        }
        viewModelScope.launch { performLogin(s.username, s.password) }
    }

}
