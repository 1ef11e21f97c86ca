package com.solrilia.app

import android.content.SharedPreferences
import android.os.Looper
import com.solrilia.app.ui.AppViewModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Signs a new view model in to the stand-in's Xtream service as demo, as the UI does; returns on TV with its first category listed. */
internal fun signedInXtream(): AppViewModel = signIn(AppViewModel(RuntimeEnvironment.getApplication()))

/** The SharedPreferences SettingsStore writes. */
internal fun settingsPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("solrilia_settings", 0)

/** Moves the main looper's clock on, running what falls due (coroutine delays on the main dispatcher). */
internal fun advanceMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
