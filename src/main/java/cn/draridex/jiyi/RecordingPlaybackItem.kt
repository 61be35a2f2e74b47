/*
 * Renders the playback section for a selected history record inside a lazy list, followed by fixed
 * spacing. The recording value is derived from the UI state and changes only when the computed
 * result differs structurally. Rename requests go through a callback that forwards the speaker key
 * together with the editing-speaker state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordingPlaybackItem(
    private val uiState: State<RecorderUiState>,
    private val selected: HistoryRecord,
    private val sectionVisibility: RecordSectionVisibility,
    private val editingSpeaker: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying remember on uiState keeps one derived state per state holder, so recomposition
        // reuses it instead of building a new calculation each time.
        val recording =
            remember(uiState) { derivedStateOf(structuralEqualityPolicy(), RecordingCalculation(uiState)) }.value
        RecordingPlayback(
            record = selected,
            recording = recording,
            transcriptModifier = Modifier.excludeRecordSectionGestures(sectionVisibility),
            onSpeakerChange = remember(editingSpeaker) { EditingSpeakerCallback(editingSpeaker) },
        )
        Spacer(Modifier.height(14.dp))
    }
}

private class EditingSpeakerCallback(private val getEditing: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(key: String) = HistoryScreenLambdas.invokeLambda2(getEditing, key)
}

// Whether a recording is running, read from the UI state.
private class RecordingCalculation(private val uiState: State<RecorderUiState>) : () -> Boolean {
    override fun invoke(): Boolean = uiState.value.isRecording
}
