/*
 * Reads the recording snapshot from the recorder state's current value on every call.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

class RecordingSnapshotSelector(
    private val recorderState: State<RecorderUiState>,
) : () -> RecordingSnapshot {
    override fun invoke(): RecordingSnapshot = recorderState.value.recording
}
