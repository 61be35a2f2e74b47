/*
 * Marks a record completed in the store, using the same signature and revision that the collector
 * compares against state.completed to skip the record later.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class CompleteRecordCall(
    private val controller: VoiceprintController,
    private val record: HistoryRecord,
    private val state: VoiceprintLibrary
) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.completed(
            record.id,
            controller.signature(record, state.revision),
            state.revision
        )
    }
}
