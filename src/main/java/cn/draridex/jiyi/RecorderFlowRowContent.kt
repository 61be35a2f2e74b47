/*
 * Lays out a recording's inline transcription buttons inside a FlowRow. The start button appears
 * only until the transcription is confirmed; after that, the reprocess item in the dropdown menu
 * covers rerunning. A defer button appears whenever a defer callback is supplied.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

internal class RecorderFlowRowContent(
    private val transcriptionConfirmed: Boolean,
    private val reprocessAvailable: Boolean,
    private val onReprocess: () -> Unit,
    private val deleteEnabled: Boolean,
    private val onDeferTranscription: (() -> Unit)?,
    private val transcriptionLabel: Int?
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        if (!transcriptionConfirmed && reprocessAvailable) {
            RecorderTextButton(
                onClick = onReprocess,
                enabled = deleteEnabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.White,
                    disabledContentColor = Color.White.copy(alpha = 0.5f)
                )
            ) {
                Text(stringResource(transcriptionLabel ?: R.string.transcription_start))
            }
        }
        onDeferTranscription?.let {
            RecorderTextButton(
                onClick = it,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (transcriptionConfirmed) recorderMuted else Color.White
                )
            ) {
                Text(stringResource(R.string.transcription_defer))
            }
        }
    }

}
