/*
 * Builds a status page with four label and value rows: recording state, input source, playback
 * output and card connection. Values come from two sources, the shared RecordingState flow and an
 * optional card model whose state may be null. Each value is picked by a when chain read top to
 * bottom, so local recording states always win over the card's. Private helpers draw each row and
 * the inset dividers between rows.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StatusOverviewScreen(model: RecordingCardModel?, onBack: () -> Unit) {
    val recording by RecordingState.state.collectAsState()
    // When model is null, cardState is null and every card branch falls through to its null case.
    val cardState = model?.state?.collectAsState()?.value
    // Card recording values that count as an active recording
    val recordingSessionIds = listOf(1, 2)
    // The live info.recording value is preferred, and lastRecording is used only when that is
    // null. For example, info null with lastRecording 2 gives 2, so a card last seen recording
    // still counts after it drops.
    val cardRecording = cardState?.info?.recording ?: cardState?.lastRecording
    val cardShowsRecording = cardRecording in recordingSessionIds
    // A disconnected card that was recording is reported lost before any paused or recording
    // check. A connected card whose info is null also lands on recording_unknown, because null is
    // not in the list 0, 1, 2.
    val recordingStatus = stringResource(
        when {
            recording.isPreparing -> R.string.recording_input_waiting
            recording.isRecording && recording.paused -> R.string.recording_paused
            recording.isRecording -> R.string.status_recording
            cardShowsRecording && (cardState == null || !cardState.connected) -> R.string.card_home_lost
            cardState != null && cardState.connected && cardState.info?.recording !in listOf(0, 1, 2) ->
                R.string.recording_unknown
            // Only the value 2 shows as paused here; 1 falls through to the next branch.
            cardShowsRecording && cardState?.info?.recording == 2 -> R.string.recording_paused
            cardShowsRecording -> R.string.status_recording
            else -> R.string.status_not_recording
        }
    )
    // The branches follow the same order as recordingStatus but map to input labels. A paused
    // local recording, or a connected card with recording 2, shows audio_capture_unavailable.
    val input = when {
        recording.isPreparing ->
            stringResource(R.string.recording_input_waiting)
        recording.isRecording && recording.paused ->
            stringResource(R.string.audio_capture_unavailable)
        recording.isRecording && !recording.paused ->
            recordingInputDisplayName(
                true,
                recording.inputName,
                "",
                stringResource(R.string.headset_phone),
                stringResource(R.string.recording_input_waiting)
            )
        cardShowsRecording && (cardState == null || !cardState.connected) ->
            stringResource(R.string.recording_input_unavailable)
        cardState != null && cardState.connected && cardState.info?.recording == 1 ->
            stringResource(R.string.card_title)
        else -> stringResource(R.string.audio_capture_unavailable)
    }
    // connecting is checked before connected, so a state with both flags set shows connecting.
    val connection = when {
        cardState == null -> stringResource(R.string.card_state_unknown)
        cardState.connecting -> stringResource(R.string.card_connecting)
        // Blank parts are filtered out before joining. With a null device name the row shows only
        // the connected label, with no trailing separator.
        cardState.connected -> listOf(
            stringResource(R.string.card_connected),
            cardState.device?.name.orEmpty()
        ).filter { it.isNotBlank() }.joinToString(" · ")
        else -> stringResource(R.string.card_not_connected)
    }
    RecorderDetailPage(stringResource(R.string.status_overview), onBack) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
            )
        ) {
            Column(Modifier.fillMaxWidth()) {
                StatusOverviewRow(
                    stringResource(R.string.status_recording_label),
                    recordingStatus,
                    "statusRecordingValue"
                )
                StatusOverviewDivider()
                StatusOverviewRow(
                    stringResource(R.string.audio_capture_source_title),
                    input,
                    "statusInputValue"
                )
                StatusOverviewDivider()
                StatusOverviewRow(
                    stringResource(R.string.status_playback_device_label),
                    recordingOutputDisplayName(),
                    "statusPlaybackOutput"
                )
                StatusOverviewDivider()
                StatusOverviewRow(
                    stringResource(R.string.card_title),
                    connection,
                    "statusCardValue"
                )
            }
        }
    }
}

/**
 * Shows the label above a muted value. The value carries valueTag so tests can find each row by
 * its tag.
 */
@Composable
private fun StatusOverviewRow(label: String, value: String, valueTag: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            label,
            color = recorderInk,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            value,
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .testTag(valueTag),
            color = recorderMuted,
            fontSize = 14.sp,
            lineHeight = 24.sp
        )
    }
}

@Composable
private fun StatusOverviewDivider() {
    // The 16dp inset matches the row padding, and the alpha matches the card border.
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
    )
}
