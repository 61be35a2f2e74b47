/*
 * A lazy-list item that draws the storage values as a parameter group and attaches
 * AvailabilityGroupLambda as its note, telling where the audio lives. The note is remembered under
 * key 1904879869, matching the trace key inside AvailabilityGroupLambda, and receives the audio
 * parameters and the present flag unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class StorageItemLambda(
    private val storage: List<ParameterValue>,
    private val audio: RecordingAudioParameters?,
    private val present: Boolean?
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1907163694,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:163)"
            )
        }
        ParameterGroup(
            titleRes = R.string.parameters_storage,
            values = storage,
            note = rememberComposableLambda(1904879869, true, AvailabilityGroupLambda(audio, present))
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
