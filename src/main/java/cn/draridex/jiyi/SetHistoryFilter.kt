/*
 * Callback that writes each given HistoryFilter into the held state, so Compose readers of that
 * state recompose.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetHistoryFilter(
    private val historyFilter: MutableState<HistoryFilter>
) : (HistoryFilter) -> Unit {
    override fun invoke(it: HistoryFilter) {
        historyFilter.value = it
    }
}
