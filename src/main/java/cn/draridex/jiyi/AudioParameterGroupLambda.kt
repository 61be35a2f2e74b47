/*
 * Draws the note under the audio parameter group: an optional warning line, then always a
 * signal-to-noise help line, both in small muted text. The warning appears only once a snapshot
 * has loaded and when the audio has no file or its probe failed. Reading snapshotDelegate here
 * makes the note recompose when the snapshot arrives.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class AudioParameterGroupLambda(
    private val audio: RecordingAudioParameters?,
    private val snapshotDelegate: State<ParameterSnapshot?>
) : Lambda<Unit>(3), Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -614012353,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:157)"
            )
        }
        // The replace group wraps the conditional Text, so the warning can appear or vanish
        // without shifting the slots of the help text after it.
        p2.startReplaceGroup(982773454)
        if (snapshotDelegate.value != null && (audio?.file == null || audio.failed)) {
            // A missing file comes first: null audio or a null file gives the unavailable message,
            // and a present file with failed true gives the probe-failed message.
            val messageRes = if (audio?.file == null) {
                R.string.parameters_file_unavailable
            } else {
                R.string.parameters_probe_failed
            }
            val message = stringResource(messageRes)
            Text(
                text = message,
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        p2.endReplaceGroup()
        // The help line sits outside the condition, so it shows even before any snapshot has
        // loaded.
        val help = stringResource(R.string.parameters_snr_help)
        Text(
            text = help,
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
