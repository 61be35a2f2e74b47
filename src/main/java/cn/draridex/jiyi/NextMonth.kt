/*
 * Click handler that moves the month forward by one month, clears the day and resets paging.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class NextMonth(
    private val month: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The month string must be in ISO year-month form, or parsing throws; December rolls over
        // to January of the next year.
        month.value = YearMonth.parse(month.value).plusMonths(1).toString()
        day.value = ""
        page.intValue = 1
    }
}
