/*
 * Copies processing updates from a flow into the view model's UI state, turning each stage,
 * including per-item stages, into localized text. The last processing revision is held in a
 * Ref.LongRef that the creator supplies, so it lasts across emissions. Pending items are refreshed
 * only when that revision changes.
 */
package cn.draridex.jiyi

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class RecorderUiStateCollector(
    private val viewModel: RecorderViewModel,
    private val lastRevision: Ref.LongRef
) : FlowCollector<RecorderUiState> {
    override suspend fun emit(state: RecorderUiState) {
        // Only mirror processing updates that belong to the current pending-store scope.
        if (ProcessingState.owner == viewModel.pendingStore.scopeName) {
            // Only the stage of each item is changed; the map keys and other item fields are kept
            // as they are.
            val localizedItems = state.processingItems.mapValues {
                it.value.copy(
                    stage = viewModel.localizedStage(it.value.stage)
                )
            }
            // The UI stays busy while the view model is regenerating, even if this state reports
            // no processing.
            val active = state.isProcessing || viewModel.regenerating
            viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
                isProcessing = active,
                stage = viewModel.localizedStage(state.stage),
                processingPath = state.processingPath,
                selectedName = state.selectedName,
                progress = state.progress,
                processingItems = localizedItems,
                queuedCount = state.queuedCount,
                processingRevision = state.processingRevision
            )
            // If the ref holds 3, emissions with revisions 3, 3, 4 call refreshPending only for
            // the 4, and the ref then holds 4.
            if (lastRevision.element != state.processingRevision) {
                viewModel.refreshPending()
                lastRevision.element = state.processingRevision
            }
        }
    }
}
