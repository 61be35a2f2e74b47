/*
 * Closes the card menu, then hands the chosen category to the optional callback; a null callback
 * only closes the menu.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardCategoryClick(
    private val onCategory: ((RecordingCategory) -> Unit)?,
    private val choice: RecordingCategory,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onCategory?.invoke(choice)
    }
}
