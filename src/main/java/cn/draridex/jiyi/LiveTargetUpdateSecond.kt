/*
 * Stores the new target in the shared state before calling onLiveOptionsChanged, so anything run
 * by that callback reads the updated value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class LiveTargetUpdateSecond(
    private val onLiveOptionsChanged: () -> Unit,
    private val target: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newTarget: String) {
        target.value = newTarget
        onLiveOptionsChanged()
    }

}
