/*
 * Hosts the app's Compose UI, turns back presses into route changes on the shared AppViewModel,
 * and hands streams and update downloads to other apps. The screen recomposes from vm.state, while
 * back and key handling read vm.state.value directly to choose an action. Playback is stopped
 * whenever the task goes to the background or the activity stops. For updates, the view model
 * supplies a URL through a callback; the activity then tries a series of launch intents for the
 * external downloader and, if none starts, stores the URL as a hint.
 */
package com.solrilia.app

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.solrilia.app.ui.AppRoute
import com.solrilia.app.ui.AppViewModel
import com.solrilia.app.ui.theme.SolriLiaTheme

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    /**
     * Created enabled, so the system never finishes the activity on back; every route maps to a
     * view model step instead.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when (vm.state.value.route) {
                AppRoute.Player -> vm.closePlayer()
                AppRoute.Login -> vm.go(AppRoute.Services)
                AppRoute.QrLogin -> vm.cancelQrPairing()
                AppRoute.Services -> vm.go(AppRoute.Welcome)
                AppRoute.Ready -> vm.enterMain()
                // Root screens send the task to the background rather than finishing, stopping
                // playback first so nothing keeps playing unseen.
                AppRoute.Welcome,
                AppRoute.Splash,
                AppRoute.Processing -> {
                    vm.stopPlaybackForBackground()
                    moveTaskToBack(true)
                }
                AppRoute.Main -> {
                    vm.stopPlaybackForBackground()
                    moveTaskToBack(true)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, not only on first creation.
        vm.refreshBackdrops()
    }

    override fun onStop() {
        // Called before super.onStop so playback stops while the activity is still being stopped.
        vm.stopPlaybackForBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        enableEdgeToEdge()

        // Tied to this lifecycle owner, so the callback is only active while the activity is
        // started.
        onBackPressedDispatcher.addCallback(this, backCallback)

        setContent {
            // collectAsState recomposes the tree on every state emission, including theme changes
            // read just below.
            val state by vm.state.collectAsState()
            SolriLiaTheme(state.theme) {
                MainContent(
                    state = state,
                    activity = this,
                )
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the key-up of BACK on the Player route is consumed, so closePlayer runs once per
        // press; all other keys and routes fall through to normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (vm.state.value.route == AppRoute.Player) {
                vm.closePlayer()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun openExternal(url: String, title: String?) {
        // A blank URL never reaches Uri.parse or the chooser.
        if (url.isBlank()) {
            Toast.makeText(this, "No stream URL", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(url), "video/*")
                putExtra("title", title)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(intent, "Open with"))
        } catch (e: Exception) {
            Toast.makeText(this, "No external player found", Toast.LENGTH_SHORT).show()
        }
    }

    fun openAppUpdate() {
        // The callback may arrive off the main thread, so every toast and launch below is posted
        // with runOnUiThread.
        vm.prepareAppUpdate { url ->
            if (url.isNullOrBlank()) {
                runOnUiThread { Toast.makeText(this, "No update available", Toast.LENGTH_SHORT).show() }
                return@prepareAppUpdate
            }
            runOnUiThread {
                val opened = openInDownloader(url)
                if (opened) {
                    Toast.makeText(
                        this,
                        "Downloader opened — after download, tap Install",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@runOnUiThread
                }
                // Fallback when no intent starts: the URL is kept in state so it can be shown in
                // Settings, as the toast says.
                vm.setUpdateHint(
                    "Install Downloader, then open this URL:\n$url",
                )
                Toast.makeText(
                    this,
                    "Downloader not found. URL is shown in Settings — paste it into Downloader.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    // Tries each way of handing the URL to Downloader until one of them starts.
    private fun openInDownloader(url: String): Boolean {
        // Skips all launch attempts when the package is absent.
        if (!isPackageInstalled(DOWNLOADER_PACKAGE)) return false
        val uri = Uri.parse(url)
        // Order is the order of attempts: custom scheme, plain URL pinned to the package, the
        // package's launcher intent rewritten to VIEW, then the explicit activity. listOfNotNull
        // drops the launcher entry when the package has none. The URL is put under both key
        // spellings.
        val candidates = listOfNotNull(
            Intent(Intent.ACTION_VIEW, Uri.parse("downloader://$url")).apply {
                setPackage(DOWNLOADER_PACKAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(DOWNLOADER_PACKAGE)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            packageManager.getLaunchIntentForPackage(DOWNLOADER_PACKAGE)?.apply {
                action = Intent.ACTION_VIEW
                data = uri
                putExtra("URL", url)
                putExtra("url", url)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(DOWNLOADER_PACKAGE, DOWNLOADER_ACTIVITY)
                putExtra("URL", url)
                putExtra("url", url)
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        // The first intent that starts wins; every exception just moves on to the next candidate.
        for (intent in candidates) {
            try {
                startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
            } catch (e: Exception) {
            }
        }
        return false
    }

    private fun isPackageInstalled(packageName: String): Boolean =
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it does
            // not.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    companion object {
        private const val DOWNLOADER_PACKAGE = "com.esaba.downloader"
        private const val DOWNLOADER_ACTIVITY = "com.esaba.downloader.Main"
    }
}
