/*
 * Shows a bullet-prefixed recording status line in 13 sp text, with a paused variant.
 */
package cn.draridex.jiyi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

private class RecordingStatusText(
    private val statusLabel: String?,
) {
    @Composable
    operator fun invoke(paused: Boolean) {
        // A non-null statusLabel replaces the built-in paused or recording string. The paused flag
        // still picks the colour: muted when paused, the theme's error colour while recording.
        Text(
            text = "● ${statusLabel ?: stringResource(
                if (paused) R.string.recording_paused else R.string.status_recording,
            )}",
            color = if (paused) recorderMuted else MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
        )
    }

}
