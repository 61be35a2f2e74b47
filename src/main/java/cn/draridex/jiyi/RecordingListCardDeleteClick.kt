/*
 * Delete action: hides the menu first, then calls the delete callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardDeleteClick(
    private val onDelete: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onDelete()
    }
}
