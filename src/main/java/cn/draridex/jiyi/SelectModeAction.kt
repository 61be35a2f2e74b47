/*
 * Switches the mode filter to the given value when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SelectModeAction(
    private val value: String,
    private val mode: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        mode.value = value
        // A new mode clears any chosen day and returns to page 1.
        day.value = ""
        page.intValue = 1
    }
}
