/*
 * Puts each recording snapshot into the UI state, handles a finished recording once, and shows
 * errors as they appear.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingSnapshotCollector(private val viewModel: RecorderViewModel) :
    FlowCollector<RecordingSnapshot> {
    override suspend fun emit(snapshot: RecordingSnapshot) {
        val current = viewModel.mutableUiState.value
        viewModel.mutableUiState.value =
            current.copy(recording = snapshot, isRecording = snapshot.isRecording)
        // A stopped snapshot with a file path is a finished recording. The shared snapshot is
        // reset to blank so it is not handled again.
        if (!snapshot.isRecording && snapshot.filePath.isNotBlank()) {
            RecordingState.update(RecordingSnapshot())
            viewModel.refreshQueue()
        }
        // Compared with the previous snapshot's error, so a repeated error is shown only once.
        if (snapshot.error.isNotBlank() && snapshot.error != current.recording.error) {
            viewModel.showError(
                snapshot.error,
                snapshot.errorSummaryRes.takeIf { it != 0 } ?: R.string.error_recording
            )
        }
    }
}
