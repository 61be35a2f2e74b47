/*
 * Renders one ParameterValue's value as medium body text in RecorderInk, as a composable body that
 * Compose calls with a composer and an integer of change flags. It either skips to the group end
 * or draws the Text between optional trace events.
 */
package cn.draridex.jiyi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class ParameterValueTextLambda(
    private val item: ParameterValue
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    // Skips when nothing changed and the composer allows skipping.
    override fun invoke(p1: Composer, p2: Int): Unit = if ((p2 and 0xb) != 2 || !p1.skipping) {
        if (isTraceInProgress()) {
            // The trace key and the label only name this group in a composition trace, and this
            // start is paired with the traceEventEnd below.
            traceEventStart(
                -223457950,
                p2,
                -1,
                "cn.draridex.jiyi.ParameterGroup.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:208)"
            )
        }
        Text(
            text = item.value,
            color = RecorderInk,
            style = MaterialTheme.typography.bodyMedium
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p1.skipToGroupEnd()
}
