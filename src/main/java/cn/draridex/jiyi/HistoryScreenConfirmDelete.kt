/*
 * Confirms a pending delete by running the stored action if one is set, then clearing the state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HistoryScreenConfirmDelete(
    private val confirmDeleteState: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing after the call means a second invoke finds null and does nothing.
        confirmDeleteState.value?.invoke()
        confirmDeleteState.value = null
    }
}
