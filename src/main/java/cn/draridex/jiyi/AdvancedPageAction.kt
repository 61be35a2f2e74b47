/*
 * Hands the page key "advanced" to writePage along with the shared page state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AdvancedPageAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writePage(pageState, "advanced")
    }
}
