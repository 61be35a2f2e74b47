/*
 * Renders a two-row radio choice between phone and card as the recording input, and picks an input
 * display name from recording state. The rows read the live recording state, the given card and a
 * preview built from the shared selection's phone override. Tapping a row only forwards the choice
 * to RecordingInputSelection, so the marked row changes once that override flow emits again. While
 * recording or preparing, or when phone capture cannot start for this card, both rows are disabled
 * and a busy note is shown below them.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank

@Composable
fun RecordingInputChoice(card: CardUiState) {
    val recordingViewState by RecordingState.state.collectAsState()
    val selection = rememberRecordingInputPreview()
    val choiceEnabled = recordingViewState.let { !it.isRecording && !it.isPreparing } &&
        canStartPhoneCapture(card)
    Column(Modifier.fillMaxWidth()) {
        listOf(
            true to R.string.headset_phone,
            false to R.string.card_title
        ).forEachIndexed { index, (usePhone, label) ->
            if (index > 0) RecorderSettingsDivider()
            // Selection follows a fixed order. An active recording always marks the phone row.
            // Otherwise, a connected card whose info reports recording 1 or 2 marks the card row.
            // Otherwise, the phone row is marked when the override is set or no card is connected.
            // Example: a connected card reporting recording 0 with no override marks the card row.
            val selected = if (recordingViewState.isRecording) {
                usePhone
            } else if (card.connected && card.info?.recording in listOf(1, 2)) {
                !usePhone
            } else {
                usePhone == (selection.phoneOverride || !card.connected)
            }
            // The phone row depends only on choiceEnabled, while the card row also needs a
            // connected card.
            val enabled = choiceEnabled && (usePhone || card.connected)
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected, enabled, Role.RadioButton) {
                        RecordingInputSelection.selectPhone(usePhone)
                    }
                    .padding(16.dp)
                    .heightIn(min = 50.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(if (usePhone) R.drawable.ic_nav_record else R.drawable.ic_console_wave),
                    null,
                    Modifier.size(24.dp),
                    tint = if (enabled) recorderAccent else recorderMuted
                )
                Spacer(Modifier.width(12.dp))
                Text(stringResource(label), Modifier.weight(1f), color = if (enabled) recorderInk else recorderMuted)
                RadioButton(selected, null, enabled = enabled)
            }
        }
    }
    if (!choiceEnabled) {
        Text(
            stringResource(R.string.audio_capture_busy),
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun rememberRecordingInputPreview(): RecordingInputPreview {
    return RecordingInputPreview(
        null,
        RecordingInputSelection.phoneOverride.collectAsState().value
    )
}

/**
 * Returns waitingName only when recording is true and actualName is blank; in every other case it
 * returns phoneName.
 */
fun recordingInputDisplayName(recording: Boolean, actualName: String, previewName: String, phoneName: String, waitingName: String = ""): String = if (recording && actualName.isBlank()) waitingName else phoneName
