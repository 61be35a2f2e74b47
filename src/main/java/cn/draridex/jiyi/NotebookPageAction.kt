/*
 * Switches the shared page state to the notebook screen when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NotebookPageAction(private val page: MutableState<String>) : () -> Unit {
    override fun invoke() {
        page.value = "notebook"
    }
}
