/*
 * Closes the menu and stores the given sync item in the shared details state, so one click does
 * both.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesDetailsItem(
    private val item: CardSyncItem?,
    private val menu: MutableState<Boolean>,
    private val details: MutableState<CardSyncItem?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        details.value = item
    }
}
