/*
 * Supplies the initial page state, 1, the same first page that a day tap resets to.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object UsageHistoryPageStateInit : () -> MutableIntState {
    override fun invoke() = mutableIntStateOf(1)
}
