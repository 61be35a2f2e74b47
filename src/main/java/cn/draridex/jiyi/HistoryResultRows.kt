/*
 * Publishes the reading rows built from a selected history record's result.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<ResultReadingRow>>.resultRows(
    selected: HistoryRecord
) {
    // The Default dispatcher keeps row building off the main thread.
    value = withContext(Dispatchers.Default) { resultReadingRows(selected.result) }
}
