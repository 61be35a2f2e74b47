/*
 * Steps the month filter back by one month, then clears the day and resets the page to 1.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth

private class PreviousMonthAction(
    private val month: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The month must hold yyyy-MM text, or parse throws; for example, 2024-01 becomes 2023-12
        // across the year boundary.
        month.value = YearMonth.parse(month.value).minusMonths(1).toString()
        day.value = ""
        page.intValue = 1
    }
}
