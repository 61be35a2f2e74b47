/*
 * Builds the items of a recording's dropdown menu as ColumnScope content. Two shared MutableState
 * flags drive it: every final action sets menuState to false to close the menu, while
 * categoryMenuState switches the same menu between the action list and the category list. A
 * nullable callback decides whether its item appears at all, and deleteEnabled gates reprocessing,
 * category change and deletion.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class RecorderDropdownMenuContent(
    private val reprocessAvailable: Boolean,
    private val onReprocess: () -> Unit,
    private val deleteEnabled: Boolean,
    private val onShareAudio: (() -> Unit)?,
    private val onCategory: ((RecordingCategory) -> Unit)?,
    private val onDelete: () -> Unit,
    private val categoryMenuState: MutableState<Boolean>,
    private val menuState: MutableState<Boolean>,
    private val transcriptionLabel: Int?,
    private val transcriptionConfirmed: Boolean
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // While the category picker is open it replaces the regular actions.
        if (categoryMenuState.value) {
            RecordingCategory.entries.forEach { category ->
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(category.labelRes)) },
                    onClick = {
                        menuState.value = false
                        onCategory?.invoke(category)
                    }
                )
            }
        } else {
            if (reprocessAvailable) {
                RecorderDropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                transcriptionLabel ?: R.string.recording_reprocess.takeIf {
                                    transcriptionConfirmed
                                } ?: R.string.transcription_start
                            )
                        )
                    },
                    onClick = {
                        menuState.value = false
                        onReprocess()
                    },
                    enabled = deleteEnabled
                )
            }
            onShareAudio?.let {
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(R.string.recording_share_audio)) },
                    onClick = {
                        menuState.value = false
                        it()
                    }
                )
            }
            onCategory?.let { _ ->
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(R.string.recording_change_category)) },
                    onClick = { categoryMenuState.value = true },
                    enabled = deleteEnabled
                )
            }
            RecorderDropdownMenuItem(
                text = { Text(stringResource(R.string.recording_delete)) },
                onClick = {
                    menuState.value = false
                    onDelete()
                },
                enabled = deleteEnabled,
                destructive = true
            )
        }
    }
}
