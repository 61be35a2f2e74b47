/*
 * Click handler that stores its fixed mode value, clears the selected day and resets paging to
 * page 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ModeSelected(
    private val value: String,
    private val mode: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        mode.value = value
        // The day is cleared whenever the mode changes.
        day.value = ""
        page.intValue = 1
    }
}
