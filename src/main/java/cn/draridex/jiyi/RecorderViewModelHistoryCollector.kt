package cn.draridex.jiyi

import kotlinx.coroutines.flow.FlowCollector

/** Publishes new history together with the current pending list unless a history refresh is running. */
internal class RecorderViewModelHistoryCollector(
    private val model: RecorderViewModel
) : FlowCollector<List<HistoryRecord>> {
    override suspend fun emit(value: List<HistoryRecord>) {
        // While a refresh runs, emissions are dropped so the refresh publishes pending and history
        // together.
        if (!model.refreshingHistoryList) {
            model.mutableHistoryList.value = HistoryListState(model.mutablePending.value, value)
        }
    }
}
