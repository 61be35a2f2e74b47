/*
 * Renders the recording-devices settings group as a lazy-list item: an optional card summary, then
 * rows that switch the shared page state to the recording, background or status screens. The
 * card's state flow, the live recording flag and the input preview together decide the
 * capture-source subtitle.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class RecordingDevicesItem(
    private val cardModel: RecordingCardModel?,
    private val ui: RecorderUiState,
    private val onOpenCard: () -> Unit,
    private val page: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        RecorderSettingsGroup(stringResource(R.string.settings_group_recording_devices)) {
            // Collecting the flow here makes this group recompose on each card state change.
            // Without a card model, a default CardUiState is used.
            val card = cardModel?.let { model -> model.state.collectAsState().value } ?: CardUiState()
            val inputPreview = rememberRecordingInputPreview()
            val title = stringResource(
                if (card.connected && !ui.isRecording && (card.info?.recording in listOf(1, 2) || !inputPreview.phoneOverride))
                    R.string.card_title else R.string.headset_phone
            )
            // The summary and its divider appear only when a card model exists.
            cardModel?.let {
                RecordingDevicesSummary(it, onOpenCard)
                RecorderSettingsDivider()
            }
            RecorderSettingsRow(
                R.drawable.ic_nav_record,
                stringResource(R.string.audio_capture_source_title),
                title,
                onClick = remember(page) { { page.value = "recording" } }
            )
            RecorderSettingsDivider()
            RecorderSettingsRow(
                R.drawable.ic_settings_background_recording,
                stringResource(R.string.background_recording),
                onClick = remember(page) { { page.value = "background" } }
            )
            RecorderSettingsDivider()
            RecorderSettingsRow(
                R.drawable.ic_settings_status,
                stringResource(R.string.status_overview),
                onClick = remember(page) { { page.value = "status" } }
            )
        }
    }
}
