/*
 * Renders the panel that turns a magnet link or info hash into a playable stream through a remote
 * service. MagnetPanel is service-neutral and takes plain fields, and TorboxItemRow unpacks a
 * TorboxResult into those fields. All actions leave through callbacks, and what is shown follows
 * the busy flag, the error and whether the result is ready.
 */
package com.solrilia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrilia.app.data.TorboxResult
import com.solrilia.app.ui.theme.theme

/** The TorBox section: resolve a pasted magnet, follow its caching progress, play it when ready. */
@Composable
fun TorboxItemRow(
    magnet: String,
    busy: Boolean,
    error: String?,
    result: TorboxResult?,
    onMagnetChange: (String) -> Unit,
    onResolve: () -> Unit,
    onPlay: () -> Unit,
    onCancel: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null result leaves the name null, which hides the whole result block. isReady == true
    // turns a missing flag into false, and TorBox passes no message.
    MagnetPanel(
        "TorBox", magnet, busy, error, result?.displayName, result?.status, result?.progress, result?.isReady == true,
        null, onMagnetChange, onResolve, onPlay, onCancel, onClear, modifier,
    )
}

/** Magnet field with Resolve, Cancel and Clear; the result's name, status and progress; Play once ready. */
@Composable
internal fun MagnetPanel(
    service: String,
    magnet: String,
    busy: Boolean,
    error: String?,
    name: String?,
    status: String?,
    progress: Double?,
    ready: Boolean,
    message: String?,
    onMagnetChange: (String) -> Unit,
    onResolve: () -> Unit,
    onPlay: () -> Unit,
    onCancel: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = theme
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Paste a magnet link or info hash to stream it through $service.", color = t.textMuted, fontSize = 13.sp)
        SfField("Magnet link", magnet, onMagnetChange, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Resolve is disabled while busy, so a second resolve cannot be started from this
            // button; Cancel and Clear stay active throughout.
            ActionText("Resolve", onResolve, enabled = !busy)
            ActionText("Cancel", onCancel)
            ActionText("Clear", onClear)
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = t.primary, strokeWidth = 2.dp)
        }
        error?.let { Text(it, color = t.danger, fontSize = 13.sp) }
        // Status, progress and Play appear only once the result has a name.
        if (name != null) {
            Text(name, color = t.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Progress comes as 0..1; 0 shows no percentage.
            val pct = ((progress ?: 0.0) * 100).toInt().coerceIn(0, 100)
            // The percentage is appended only when positive, so a result at 45 reads as its status
            // followed by " · 45%".
            Text("Status: ${status.orEmpty()}" + if (pct > 0) " · $pct%" else "", color = t.textMuted, fontSize = 13.sp)
            if (!message.isNullOrBlank()) Text(message, color = t.textMuted, fontSize = 12.sp)
            // Until the result is ready, a bar shows the same clamped percentage; once it is ready
            // the bar is replaced by Play.
            if (!ready) {
                LinearProgressIndicator(
                    progress = { pct / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = t.primary,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            } else {
                ActionText("Play", onPlay)
            }
        }
    }
}
