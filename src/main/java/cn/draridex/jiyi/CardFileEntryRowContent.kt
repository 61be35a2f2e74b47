/*
 * Renders the two action buttons for one file entry on the card. The info button marks the entry
 * as the shared selection. The danger-styled delete button first hands a localized message and a
 * delete action to the confirm callback.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class CardFileEntryRowContent(
    private val entry: CardFile,
    private val state: CardUiState,
    private val selected: MutableState<CardFile?>,
    private val confirm: (String, () -> Unit) -> Unit,
    private val model: RecordingCardModel
) {
    @Composable
    fun FlowRowScope.Content() {
        // Remembered per entry, so the same click lambda is reused across recompositions until the
        // entry changes.
        val onSelect = remember(entry) { { selected.value = entry } }
        RecorderTextButton(
            onClick = onSelect,
            enabled = state.canDownload && entry.bytes > 0
        ) {
            Icon(Icons.Rounded.Info, null)
        }
        val deleteMessage = stringResource(R.string.card_delete_confirm, entry.name)
        // Deleting is only offered while the card is idle: not recording and no transfer running.
        RecorderTextButton(
            onClick = { confirm(deleteMessage, DeleteEntryAction(model, entry)) },
            enabled = state.canCommand && state.info?.recording == 0 && state.transfer == null,
            role = RecorderActionRole.DANGER
        ) {
            Icon(Icons.Rounded.Delete, null)
        }
    }
}
