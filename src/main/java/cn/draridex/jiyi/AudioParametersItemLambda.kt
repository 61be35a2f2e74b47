/*
 * A lazy-list item that draws the audio parameter group from the format values and attaches the
 * AudioParameterGroupLambda composable as its note. The note is remembered under key -614012353,
 * the same number that lambda uses as its trace key, and receives the audio parameters and the
 * snapshot state unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class AudioParametersItemLambda(
    private val format: List<ParameterValue>,
    private val audio: RecordingAudioParameters?,
    private val snapshotDelegate: State<ParameterSnapshot?>
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -131088620,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:156)"
            )
        }
        ParameterGroup(
            titleRes = R.string.parameters_audio,
            values = format,
            note = rememberComposableLambda(-614012353, true, AudioParameterGroupLambda(audio, snapshotDelegate))
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
