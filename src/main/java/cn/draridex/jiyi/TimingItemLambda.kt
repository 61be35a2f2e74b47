/*
 * A lazy-list item that draws the record timing values as a parameter group, skipping when Compose
 * reports the inputs unchanged and the composer allows it. Unlike the audio and storage items, it
 * passes no note, so ParameterGroup gets only a title and the timing list.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class TimingItemLambda(
    private val timing: List<ParameterValue>
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1019126157,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:162)"
            )
        }
        ParameterGroup(
            titleRes = R.string.parameters_record,
            values = timing
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
