/*
 * Composes a refresh icon button whose click adds one to the shared revision counter, and which is
 * disabled while the hashing flag is true. The click handler is kept in the composer's remembered
 * slot inside a replace group, so the same RevisionIncrementLambda instance is reused on every
 * recomposition. The revision and hashing states come from the caller and are shared with the rest
 * of the screen.
 */
package cn.draridex.jiyi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class IconButtonContentLambda(
    private val revisionDelegate: MutableIntState,
    private val hashingDelegate: MutableState<Boolean>
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    /**
     * A masked flag value of 2 means no input changed, and only then, with a skipping composer, is
     * drawing skipped.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = if ((p2 and 0xb) != 2 || !p1.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -573910739,
                p2,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:151)"
            )
        }
        // The fixed-key replace group scopes the remembered slot, so rememberedValue reads the
        // same slot on each pass.
        p1.startReplaceGroup(982760600)
        val remembered = p1.rememberedValue()
        // The click handler is created once and kept across recompositions.
        val onClick = if (remembered !== Composer.Empty) remembered else {
            val increment = RevisionIncrementLambda(revisionDelegate)
            p1.updateRememberedValue(increment)
            increment
        }
        p1.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val function0 = onClick as Function0<Unit>
        RecorderIconButton(
            onClick = function0,
            enabled = !hashingDelegate.value,
            content = { Icon(Icons.Filled.Refresh, contentDescription = null) }
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p1.skipToGroupEnd()
}
