/*
 * A lazy-list item body that draws the parameters screen header with a back action and a refresh
 * button. The refresh content is built with rememberComposableLambda under key -573910739, the
 * same number IconButtonContentLambda uses as its trace key. It receives the same revision and
 * hashing states this item holds.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class RecordingParametersHeaderLambda(
    private val onBack: Function0<Unit>,
    private val revisionDelegate: MutableIntState,
    private val hashingDelegate: MutableState<Boolean>
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The header is redrawn unless the masked flags equal 16 and the composer allows skipping.
     */
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int): Unit = if ((p3 and 0x51) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(
                -863503189,
                p3,
                -1,
                "cn.draridex.jiyi.RecordingParametersScreen.<anonymous>.<anonymous>.<anonymous> (RecordingParametersScreen.kt:150)"
            )
        }
        RecordDetailHeader(
            onBack = onBack,
            titleRes = R.string.parameters_title,
            refreshButton = rememberComposableLambda(-573910739, true, IconButtonContentLambda(revisionDelegate, hashingDelegate))
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else p2.skipToGroupEnd()
}
