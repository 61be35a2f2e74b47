/*
 * Shows one muted line that says where the recording's audio can be found. It passes whether a
 * local file exists, together with the nullable present flag, to recordingAudioAvailability, maps
 * the resulting case to a string resource, and renders it as small text.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class AvailabilityGroupLambda(
    private val audio: RecordingAudioParameters?,
    private val present: Boolean?
) : Lambda<Unit>(3), Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                1904879869,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:164)"
            )
        }
        // A non-null audio file counts as local, and present is passed through as it is, null
        // included. Used as an expression, the when must cover every availability case.
        val messageRes = when (recordingAudioAvailability(audio?.file != null, present)) {
            RecordingAudioAvailability.BOTH -> R.string.audio_source_both
            // Within LOCAL_ONLY, a null present selects the local-unknown message and any non-null
            // value selects the plain local message.
            RecordingAudioAvailability.LOCAL_ONLY -> if (present == null) R.string.audio_source_local_unknown else R.string.audio_source_local
            RecordingAudioAvailability.CARD_ONLY -> R.string.audio_source_card
            RecordingAudioAvailability.MISSING -> R.string.audio_source_missing
            RecordingAudioAvailability.CARD_UNKNOWN -> R.string.audio_source_unknown
        }
        // stringResource resolves against the current configuration, so the line follows the
        // active locale.
        val message = stringResource(messageRes)
        Text(
            text = message,
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
