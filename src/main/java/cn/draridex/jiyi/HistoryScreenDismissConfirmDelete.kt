/*
 * Dismisses the delete confirmation by dropping the stored action without running it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HistoryScreenDismissConfirmDelete(
    private val confirmDeleteState: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteState.value = null
    }
}
