/*
 * Opens the menu and resets it to the main view, so it never reopens on the category list.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardOpenMenu(
    private val menu: MutableState<Boolean>,
    private val categoryMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
        categoryMenu.value = false
    }
}
