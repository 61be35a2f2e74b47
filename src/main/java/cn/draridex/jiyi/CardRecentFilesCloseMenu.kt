/*
 * Click handler that hides the dropdown by writing false into the shared menu state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesCloseMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
