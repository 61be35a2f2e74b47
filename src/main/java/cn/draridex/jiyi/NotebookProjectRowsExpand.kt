/*
 * Callback that sets the shared expanded state to true; later calls change nothing.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class NotebookProjectRowsExpand(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
