/*
 * Puts the mode filter into "day" with no day chosen, and returns the list to page 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class DayModeAction(
    private val day: MutableState<String>,
    private val mode: MutableState<String>,
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        day.value = ""
        mode.value = "day"
        page.intValue = 1
    }
}
