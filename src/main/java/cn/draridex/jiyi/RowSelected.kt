/*
 * Click handler for a result row: it selects that row's day, switches to event mode and resets
 * paging to page 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RowSelected(
    private val row: JSONObject,
    private val day: MutableState<String>,
    private val mode: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // getString throws if the row has no "day" key.
        day.value = row.getString("day")
        mode.value = "event"
        page.intValue = 1
    }
}
