/*
 * Supplies the initial selected day for the usage history as an empty string.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object UsageHistoryDayStateInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
