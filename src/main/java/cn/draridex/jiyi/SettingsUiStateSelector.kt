/*
 * Derives a reduced RecorderUiState from the live recorder state on each call, for the settings
 * page.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

class SettingsUiStateSelector(
    private val recorderState: State<RecorderUiState>,
) : () -> RecorderUiState {
    // Keeps only the fields the settings page reads; everything else stays at its default.
    override fun invoke(): RecorderUiState {
        // Reading value once means every copied field comes from the same state snapshot.
        val value = recorderState.value
        return RecorderUiState(
            serviceReady = value.serviceReady,
            isRecording = value.isRecording,
            recording = RecordingSnapshot(isPreparing = value.recording.isPreparing),
            isProcessing = value.isProcessing,
            isExporting = value.isExporting,
            serviceChecking = value.serviceChecking,
        )
    }
}
