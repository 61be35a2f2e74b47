package cn.draridex.jiyi

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the recorder snapshot into UI state and queues finished recordings. */
private class RecorderViewModelRecordingCollector(
    private val model: RecorderViewModel
) : FlowCollector<RecordingSnapshot> {
    override suspend fun emit(snapshot: RecordingSnapshot) {
        model.mutableUiState.value = model.mutableUiState.value.copy(
            isRecording = snapshot.isRecording,
            recording = snapshot
        )
        // A stopped snapshot with a file path means a finished recording. Resetting it blanks the
        // path, so that file is not queued again.
        if (!snapshot.isRecording && snapshot.filePath.isNotBlank()) {
            // A recording has finished: reset the shared snapshot and refresh the queue.
            RecordingState.update(RecordingSnapshot())
            model.refreshQueue()
        }
        // Errors are shown whether or not a recording just finished.
        if (snapshot.error.isNotBlank()) model.showError(snapshot.error)
    }
}
