/*
 * Click handler that stores its fixed kind value, clears the selected day and resets paging to
 * page 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class KindSelected(
    private val value: String,
    private val kind: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        kind.value = value
        // The selected day is cleared because it may not apply under the new kind.
        day.value = ""
        page.intValue = 1
    }
}
