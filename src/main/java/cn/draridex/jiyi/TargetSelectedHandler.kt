/*
 * Stores a chosen target in shared state, then signals that live options changed.
 */
package cn.draridex.jiyi

private class TargetSelectedHandler(
    private val onLiveOptionsChanged: () -> Unit,
    private val target: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Written before the notification, so the listener reads the new target.
        target.value = it
        onLiveOptionsChanged()
    }
}
