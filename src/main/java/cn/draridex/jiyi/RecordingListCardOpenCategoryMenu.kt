/*
 * Switches the dropdown to its category list; the menu itself stays open.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardOpenCategoryMenu(
    private val categoryMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        categoryMenu.value = true
    }
}
