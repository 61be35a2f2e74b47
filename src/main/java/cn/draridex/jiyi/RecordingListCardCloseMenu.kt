/*
 * Hides the card's dropdown menu by setting the shared flag to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardCloseMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
