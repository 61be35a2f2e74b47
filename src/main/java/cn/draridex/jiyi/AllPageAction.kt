/*
 * Hands the page key "all" to writePage along with the shared page state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AllPageAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writePage(pageState, "all")
    }
}
