/*
 * Supplies the initial month state as the current year and month, in the text form
 * YearMonth.toString gives.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.YearMonth

private object UsageHistoryMonthStateInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf(YearMonth.now().toString())
}
