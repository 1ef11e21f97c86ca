package com.solrilia.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the panel stand-in (stubs/panel/server.py) once per JVM and points the app at it through
 * the solrilia.panelUrl system property, which BuildConfig.PANEL_URL reads.
 */
object Panel {
    const val USER = "demo"
    const val PASS = "demo123"

    val url: String
        @Synchronized get() = System.getProperty("solrilia.panelUrl") ?: start()

    /** Starts it with [extra] options of server.py; call before anything reads [url]. */
    fun start(vararg extra: String): String {
        val proc = ProcessBuilder("python3", File("stubs/panel/server.py").absolutePath, "--port", "0", *extra).start()
        val out = proc.inputStream.bufferedReader()
        val port = out.readLine()?.removePrefix("PORT ")?.trim() ?: error("panel stand-in did not start")
        Thread { out.forEachLine { println("[panel] $it") } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        return "http://127.0.0.1:$port".also { System.setProperty("solrilia.panelUrl", it) }
    }

    /** Runs the main looper (where viewModelScope resumes) until [done] holds, for up to [ms]. */
    fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
