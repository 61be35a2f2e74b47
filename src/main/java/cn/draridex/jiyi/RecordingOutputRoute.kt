/*
 * Publishes the output device that the current MediaPlayer plays through as a StateFlow snapshot.
 * The last player passed to playing becomes the owner. stopped resets the snapshot only for that
 * same player, so a stop from an older player leaves a newer one's state in place. If reading
 * routedDevice fails, the type and name are left empty.
 */
package cn.draridex.jiyi

import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource

object RecordingOutputRoute {
    val state = MutableStateFlow(RecordingOutputSnapshot())
    private var owner: MediaPlayer? = null

    fun playing(player: MediaPlayer) {
        owner = player
        val routed = try { player.routedDevice } catch (_: Throwable) { null }
        state.value = RecordingOutputSnapshot(
            active = true,
            type = routed?.type,
            name = routed?.productName?.toString().orEmpty()
        )
    }

    fun stopped(player: MediaPlayer?) {
        if (player === owner) {
            owner = null
            state.value = RecordingOutputSnapshot()
        }
    }
}

/*
 * Turns the shared recording-output state into a localized label and shows it as small muted text.
 * Because recordingOutputDisplayName collects RecordingOutputRoute.state, both recompose whenever
 * that state changes.
 */
@Composable
fun recordingOutputDisplayName(): String {
    val route = RecordingOutputRoute.state.collectAsState().value
    // Inactive is checked first, then a missing type. A non-speaker route with a blank name also
    // falls back to the unknown label.
    return if (!route.active) {
        stringResource(R.string.recording_output_idle)
    } else if (route.type == null) {
        stringResource(R.string.recording_output_unknown)
    } else when (route.type) {
        // Device type 2 is the phone's built-in speaker
        2 -> stringResource(R.string.recording_output_phone)
        else -> route.name.ifBlank { stringResource(R.string.recording_output_unknown) }
    }
}

@Composable
fun RecordingOutputStatus() {
    Text(
        stringResource(R.string.recording_output, recordingOutputDisplayName()),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall
    )
}
