/*
 * Writes the newly chosen target string into the shared state first, then calls
 * onLiveOptionsChanged, so the callback can read the updated value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class LiveTargetUpdate(
    private val onLiveOptionsChanged: () -> Unit,
    private val target: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newTarget: String) {
        target.value = newTarget
        onLiveOptionsChanged()
    }

}
