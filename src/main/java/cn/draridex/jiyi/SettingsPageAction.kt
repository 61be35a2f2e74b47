/*
 * Hands the page key "settings" to writePage along with the shared page state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SettingsPageAction(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writePage(pageState, "settings")
    }
}
