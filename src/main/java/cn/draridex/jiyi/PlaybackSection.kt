/*
 * Lazy-list item showing playback of a record, followed by 14dp of spacing. isRecording is read
 * from the ui State during composition, so a change to that flag recomposes the item. Speaker
 * picks from the player go into editingSpeaker.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PlaybackSection(
    private val selected: HistoryRecord,
    private val sectionVisibility: RecordSectionVisibility,
    private val editingSpeaker: MutableState<String?>,
    private val ui: State<RecorderUiState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        val recording = ui.value.isRecording

        RecordingPlayback(
            record = selected,
            recording = recording,
            transcriptModifier = Modifier.excludeRecordSectionGestures(sectionVisibility),
            onSpeakerChange = remember(editingSpeaker) { PlaybackSpeakerSetter(editingSpeaker) }
        )
        Spacer(Modifier.height(14.dp))
    }
}
