/*
 * Cancels the delete confirmation by clearing the stored action without running it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HistoryScreen27Confirm(
    private val confirmDelete: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
    }
}
