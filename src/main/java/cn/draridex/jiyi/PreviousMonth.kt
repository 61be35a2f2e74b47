/*
 * Click handler that moves the month back by one month, clears the day and resets paging.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class PreviousMonth(
    private val month: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The month string must be in ISO year-month form, or parsing throws; January rolls back
        // to December.
        month.value = YearMonth.parse(month.value).minusMonths(1).toString()
        day.value = ""
        page.intValue = 1
    }
}
