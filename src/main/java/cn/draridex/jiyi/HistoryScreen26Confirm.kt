/*
 * Runs the stored delete action if one is set, then clears it so it cannot run twice.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HistoryScreen26Confirm(
    private val confirmDelete: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value?.invoke()
        confirmDelete.value = null
    }
}
