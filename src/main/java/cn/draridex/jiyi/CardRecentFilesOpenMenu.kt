/*
 * Click handler that opens the dropdown by writing true into the shared menu state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesOpenMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
