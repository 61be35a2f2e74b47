/*
 * Click handler that switches to day mode: it clears the selected day, sets mode to "day" and
 * resets paging to page 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DayMode(
    private val day: MutableState<String>,
    private val mode: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        day.value = ""
        mode.value = "day"
        page.intValue = 1
    }
}
