/*
 * Switches the kind filter to the given value when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SelectKindAction(
    private val value: String,
    private val kind: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        kind.value = value
        // A new kind clears any chosen day and returns to page 1.
        day.value = ""
        page.intValue = 1
    }
}
