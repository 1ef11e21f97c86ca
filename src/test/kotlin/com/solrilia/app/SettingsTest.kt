/*
 * Checks the settings side of AppViewModel against the panel server. It covers whether
 * updateSettings keeps and persists every field, and whether maintenance actions clear what they
 * name and report it. It also checks that the update check shows its URL or hands it to an
 * installed downloader app, and how PlayerOptions derives buffer and timeout values. Persistence
 * is read back through settingsPrefs, so the key names and value types here bind AppSettings to
 * its stored form. Tests build their own view models or activity instead of using a compose rule.
 */
package com.solrilia.app

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.lifecycle.ViewModelProvider
import com.solrilia.app.settings.AppSettings
import com.solrilia.app.settings.AspectMode
import com.solrilia.app.settings.BufferSize
import com.solrilia.app.settings.ClockFormat
import com.solrilia.app.settings.DecodeMode
import com.solrilia.app.settings.EpgRefresh
import com.solrilia.app.settings.HomeStyle
import com.solrilia.app.settings.LiveLayout
import com.solrilia.app.settings.PlayerEngine
import com.solrilia.app.settings.PlayerOptions
import com.solrilia.app.settings.PosterSize
import com.solrilia.app.settings.StreamFormat
import com.solrilia.app.settings.SubtitleSize
import com.solrilia.app.settings.ThemePreset
import com.solrilia.app.settings.UiScale
import com.solrilia.app.settings.VodSort
import com.solrilia.app.settings.ZapMode
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun everySettingChangesAndPersists() {
        val vm = welcomeVm()
        // Positional arguments, so their order must follow the AppSettings constructor; adding a
        // parameter there shifts every later value here.
        val next = AppSettings(
            StreamFormat.TS, BufferSize.LARGE, DecodeMode.SOFTWARE, PlayerEngine.VLC, 45, true, AspectMode.STRETCH,
            "de", "en", SubtitleSize.LARGE, 120, true, false, false, VodSort.RATING, PosterSize.COMPACT, true, true,
            "4321", EpgRefresh.HOURLY, ClockFormat.H12, ZapMode.FULLSCREEN, false, true, setOf("101", "201"), 60, 30,
            ThemePreset.OCEAN, HomeStyle.TILES, LiveLayout.EPG_GRID, UiScale.LARGE, false, true, false, false, false,
            false, true, "101", "2", "Movies",
        )
        vm.updateSettings(next)
        assertEquals(next, vm.state.value.settings)
        // vodSort, favoritesOnly, zapMode and lastCategoryId are stored under hidden keys, left out here
        val stored = mapOf(
            "stream_format" to "TS", "buffer_size" to "LARGE", "decode_mode" to "SOFTWARE", "player_engine" to "VLC",
            "startup_timeout" to 45, "open_external" to true, "aspect" to "STRETCH", "audio_lang" to "de",
            "sub_lang" to "en", "sub_size" to "LARGE", "audio_delay" to 120, "vol_boost" to true, "resume" to false,
            "auto_next" to false, "poster" to "COMPACT", "hide_watched" to true, "pin_on" to true, "pin" to "4321",
            "epg_refresh" to "HOURLY", "clock" to "H12", "remember_ch" to false, "favorites" to "101,201",
            "epg_offset" to 60, "sleep_timer" to 30, "theme_preset" to "OCEAN", "home_style" to "TILES",
            "live_layout" to "EPG_GRID", "ui_scale" to "LARGE", "player_clock" to false, "reduced_motion" to true,
            "keep_awake" to false, "check_conn" to false, "auto_update" to false, "confirm_exit" to false,
            "overscan" to true, "last_ch" to "101", "last_sec" to "Movies",
        )
        // Compares only the listed keys, since the prefs hold other entries too. Enums are stored
        // by name, favorites as a comma-joined string, numbers as ints and flags as booleans.
        assertEquals(stored, settingsPrefs().all.filterKeys { it in stored })
        // 500 minutes comes out as 240 both in the state and in the stored sleep_timer value.
        vm.setSleepTimerMinutes(500)
        assertEquals(240, vm.state.value.settings.sleepTimerMinutes)
        assertEquals(240, settingsPrefs().getInt("sleep_timer", 0))
    }

    @Test
    fun maintenanceActions() {
        val bare = welcomeVm()
        // A view model with no channels reports this message instead of refreshing.
        bare.refreshEpg()
        assertEquals("No channels to refresh", bare.state.value.settingsMessage)
        val vm = signedInXtream()
        val s = { vm.state.value }
        // The guide counts as loaded once there is an entry for every channel.
        val guideLoaded = { s().epgByChannelId.size == s().channels.size }
        Panel.waitFor(done = guideLoaded)
        vm.refreshEpg()
        // The message is set at once, before the refresh finishes, so it is checked right after
        // the call.
        assertEquals("Refreshing guide…", s().settingsMessage)
        Panel.waitFor(done = guideLoaded)
        vm.clearEpgCache()
        assertEquals("Guide cache cleared", s().settingsMessage)
        // Clearing the guide cache also empties the in-memory guide.
        assertTrue(s().epgByChannelId.isEmpty())
        vm.clearImageCache()
        assertEquals("Image cache cleared", s().settingsMessage)
        // Seeds what the next two clears remove: a resume position and, by opening and closing a
        // live channel, a history entry.
        vm.onPlaybackProgress("vod:1004", 120_000, 740_000)
        vm.openFullscreenLive(s().channels.first())
        vm.closePlayer()
        assertTrue(settingsPrefs().contains("pos_vod:1004") && s().history.isNotEmpty())
        vm.clearPlaybackPositions()
        assertEquals("Resume positions cleared", s().settingsMessage)
        // Every pos_ key must be gone, not only the seeded one.
        assertTrue(settingsPrefs().all.keys.none { it.startsWith("pos_") })
        vm.clearHistory()
        assertEquals("History cleared", s().statusNote)
        // Clearing history reports in statusNote rather than settingsMessage, and it removes the
        // stored watch_history key.
        assertTrue(s().history.isEmpty() && !settingsPrefs().contains("watch_history"))
    }

    @Test
    fun updateCheckHandsTheBootstrapUrlToDownloader() {
        // A full activity is needed, since openAppUpdate is an activity method that can start
        // another activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // Reaching Welcome means bootstrap finished, and that supplies the latest version and
        // update URL checked next.
        Panel.waitFor { vm.state.value.route == AppRoute.Welcome }
        val url = "${Panel.url}/dl/solrilia-1.1.0.apk"
        assertEquals("1.1.0", vm.state.value.latestAppVersion)
        assertEquals(url, vm.state.value.updateUrlAndroid)
        // Without the downloader package installed, the app only shows the URL to enter and starts
        // no activity.
        activity.openAppUpdate()
        Panel.waitFor { vm.state.value.updateMessage.startsWith("Install") }
        assertEquals("Install Downloader, then open this URL:\n$url", vm.state.value.updateMessage)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Registering the package in the shadow package manager makes the second call take the
        // launching branch.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.esaba.downloader" })
        activity.openAppUpdate()
        Panel.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("downloader://$url", intent.dataString)
        assertEquals("com.esaba.downloader", intent.`package`)
        assertEquals("Downloader opened — after download, tap Install", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playerOptionsFollowSettings() {
        // Named arguments; every other field keeps its AppSettings default.
        val s = AppSettings(
            bufferSize = BufferSize.LOW, startupTimeoutSec = 45, decodeMode = DecodeMode.HARDWARE,
            aspectRatio = AspectMode.ZOOM, keepScreenOn = false, showPlayerClock = false, clockFormat = ClockFormat.H12,
            volumeBoost = true, defaultAudioLang = "de", defaultSubtitleLang = "en",
        )
        // With a LOW buffer and a 45 s startup timeout the values come out as 1 500 and 8 000 ms
        // of buffer, a 30 000 ms connect timeout and a 45 000 ms read timeout. 7 000 and vod:9
        // pass through unchanged to the last two fields.
        assertEquals(
            PlayerOptions(1_500, 8_000, 30_000, 45_000, DecodeMode.HARDWARE, AspectMode.ZOOM, false, false, ClockFormat.H12, true, 7_000, "de", "en", "vod:9"),
            PlayerOptions.from(s, 7_000, "vod:9"),
        )
        // LARGE gives 5 000 and 60 000 ms of buffer. A 90 s startup timeout yields a 30 000 ms
        // connect and a 60 000 ms read timeout, whereas 45 s gave 45 000 ms.
        val large = PlayerOptions.from(AppSettings(bufferSize = BufferSize.LARGE, startupTimeoutSec = 90))
        assertEquals(listOf(5_000, 60_000, 30_000, 60_000), with(large) { listOf(bufferMinMs, bufferMaxMs, connectTimeoutMs, readTimeoutMs) })
        // The default buffer gives 2 500 and 30 000 ms. A 3 s startup timeout yields 8 000 ms for
        // both connect and read, not 3 000.
        val normal = PlayerOptions.from(AppSettings(startupTimeoutSec = 3))
        assertEquals(listOf(2_500, 30_000, 8_000, 8_000), with(normal) { listOf(bufferMinMs, bufferMaxMs, connectTimeoutMs, readTimeoutMs) })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun panel() {
            Panel.url
        }
    }
}
