/*
 * Hands the page key "manage" to writePage along with the shared page state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ManagePageAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writePage(pageState, "manage")
    }
}
