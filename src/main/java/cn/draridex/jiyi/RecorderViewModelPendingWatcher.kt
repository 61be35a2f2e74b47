/*
 * Copies the shared processing state into the recorder UI state, but only while the recorder's
 * pending scope for the current account owns it. The pending list is refreshed whenever the
 * processing revision changes.
 */
package cn.draridex.jiyi

import android.app.Application

private suspend fun RecorderViewModel.watchPendingProcessing(application: Application) {
    // Starts at -1 so the first accepted state refreshes the pending list, unless that state's
    // revision is itself -1.
    var lastRevision = -1L
    ProcessingState.state.collect { state ->
        // Ignore processing state that belongs to another scope.
        if (ProcessingState.owner != AccountSession.scopedName(application, "recorder-pending")) return@collect
        // isProcessing stays true while a regeneration runs, even if the shared state reports
        // idle.
        mutableUiState.value = mutableUiState.value.copy(
            stage = localizedStage(state.stage),
            progress = state.progress,
            selectedName = state.selectedName,
            processingPath = state.processingPath,
            processingItems = state.processingItems.mapValues { (_, progress) -> progress.copy(stage = localizedStage(progress.stage)) },
            queuedCount = state.queuedCount,
            processingRevision = state.processingRevision,
            isProcessing = state.isProcessing || regenerating
        )
        // The pending list is refreshed only when the revision changes, not on every progress
        // update.
        if (lastRevision != state.processingRevision) {
            refreshPending()
            lastRevision = state.processingRevision
        }
    }
}
