/*
 * Hands the page key "sync" to writePage along with the shared page state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SyncPageAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writePage(pageState, "sync")
    }
}
