/*
 * Supplies the initial history mode, "day", so the list opens on per-day rows.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object UsageHistoryModeStateInit : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("day")
}
