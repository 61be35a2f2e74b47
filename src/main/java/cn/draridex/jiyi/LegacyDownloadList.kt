/*
 * Renders a padded column of legacy recordings taken from the state, or a no-files message when
 * the list is empty. Each entry shows a date-time label, a size line, a progress bar while that
 * entry is downloading, and a button that passes the recording to model.download. The content
 * reads state.value directly, so a change to the state recomposes the list.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
private fun ColumnScope.LegacyDownloadList(
    state: State<LegacyAlbetoState>,
    model: LegacyAlbetoModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.albeto_legacy_download_hint),
            color = recorderMuted,
        )
        if (state.value.files.isEmpty()) Text(stringResource(R.string.albeto_no_files))
        // Each session value is read as seconds since the epoch and multiplied by 1000 to get the
        // milliseconds that Date expects, so a session of 60 becomes 60000 ms.
        state.value.files.forEach { recording ->
            val name = DateFormat.getDateTimeInstance()
                .format(Date(recording.session * 1000))
            Text(name)
            Text(
                text = fileSizeText(recording.bytes),
                color = recorderMuted,
            )
            // A progress bar is drawn only under the entry whose session equals the one the state
            // reports as downloading.
            if (state.value.downloading == recording.session) {
                // Received bytes are divided by twice the file size, and a size of zero is raised
                // to 1 so the division cannot be by zero; for example, 500 bytes with 250 received
                // gives 0.25.
                val progress = state.value.received
                    .toFloat() / (recording.bytes.coerceAtLeast(1L) * 2)
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The button is enabled only when commands are allowed, recording is known to be off,
            // and the file is not empty, so a null recording flag also disables it.
            RecorderOutlinedButton(
                onClick = { model.download(recording) },
                enabled = state.value.canCommand &&
                    state.value.recording == false &&
                    recording.bytes > 0,
                content = { Text(stringResource(R.string.albeto_download_import)) },
            )
        }
    }
}
