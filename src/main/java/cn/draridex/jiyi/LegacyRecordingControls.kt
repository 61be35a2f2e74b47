/*
 * Shows the recorder's tri-state status as text and offers one button that starts or stops
 * recording through model.setRecording. A null recording value means the state is unknown, which
 * disables the button and shows the unknown label. Clicking the button sets the shared stop flag
 * to true only when it stops an active recording, and it does this before asking the model for the
 * opposite recording state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.LegacyRecordingControls(
    state: State<LegacyAlbetoState>,
    model: LegacyAlbetoModel,
    stop: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when covers true, false and null, so every value of the nullable flag maps to a
        // string.
        Text(
            stringResource(
            when (state.value.recording) {
                true -> R.string.albeto_recording
                false -> R.string.albeto_idle
                null -> R.string.albeto_unknown_recording
            },
            )
        )
        // Label, icon, filled style and active highlight all depend on whether the recorder is
        // currently recording: a stop button while it records, otherwise a filled record button.
        ConsoleControlAction(
            label = stringResource(if (state.value.recording == true) R.string.recording_stop else R.string.record),
            icon = if (state.value.recording == true) R.drawable.ic_record_stop else R.drawable.ic_nav_record,
            enabled = state.value.canCommand && state.value.recording != null,
            onClick = { stop.value = state.value.recording == true; model.setRecording(state.value.recording != true) },
            filled = state.value.recording != true,
            active = state.value.recording == true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
