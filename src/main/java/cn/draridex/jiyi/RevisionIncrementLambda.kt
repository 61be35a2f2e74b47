/*
 * Adds one to a shared integer state each time it is invoked, so any composition that reads that
 * state recomposes after the change.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RevisionIncrementLambda(
    private val revisionDelegate: MutableIntState
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        revisionDelegate.intValue = revisionDelegate.intValue + 1
    }
}
