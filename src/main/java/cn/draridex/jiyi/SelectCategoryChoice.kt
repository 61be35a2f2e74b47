/*
 * Copies the current category into categoryChoice before switching mode to "category", so the
 * choice starts from the value already in effect.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SelectCategoryChoice(
    private val category: MutableState<RecordingCategory>,
    private val categoryChoice: MutableState<RecordingCategory>,
    private val mode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        categoryChoice.value = category.value
        mode.value = "category"
    }
}
