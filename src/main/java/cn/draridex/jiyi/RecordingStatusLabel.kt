/*
 * Draws the one-line recording status, prefixed with a dot.
 */
package cn.draridex.jiyi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class RecordingStatusLabel(private val statusLabel: String?) {
    @Composable fun Content(paused: Boolean) {
        // A supplied statusLabel overrides both built-in strings, but paused still picks the
        // colour. For example, null with paused=true shows the paused resource.
        val statusText = statusLabel ?: stringResource(if (paused) R.string.recording_paused else R.string.status_recording)
        // Paused text uses recorderMuted, otherwise the theme error colour. Long text is
        // end-aligned and cut with an ellipsis.
        Text("● $statusText", color = if (paused) recorderMuted else MaterialTheme.colorScheme.error,
            fontSize = 13.sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
