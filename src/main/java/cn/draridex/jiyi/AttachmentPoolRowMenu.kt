/*
 * Builds the dropdown items for one attachment pool row inside a column-scoped menu. Every item
 * first sets the shared menu state to false, which closes the menu, and then calls its own
 * callback. Each click lambda is remembered against its callback, so it is rebuilt only when that
 * callback changes.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.AttachmentPoolRowMenu(
    onSelect: (() -> Unit)?,
    onPreview: () -> Unit,
    allowChanges: Boolean,
    entry: AttachmentPoolListRow,
    onRetry: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>
) {
    // Choose appears only when a selection callback is passed, and passing one also hides the
    // retry item below.
    if (onSelect != null) RecorderDropdownMenuItem(
        text = { Text(stringResource(R.string.choose)) },
        onClick = remember(onSelect) { { menu.value = false; onSelect() } }
    )
    RecorderDropdownMenuItem(
        text = { Text(stringResource(R.string.preview)) },
        onClick = remember(onPreview) { { menu.value = false; onPreview() } }
    )
    // Without allowChanges the menu offers only Choose and Preview.
    if (allowChanges) {
        // Retrying recognition is offered only for unreadable files outside of selection mode.
        if (!entry.ready && onSelect == null) RecorderDropdownMenuItem(
            text = { Text(stringResource(R.string.retry_recognition)) },
            onClick = remember(onRetry) { { menu.value = false; onRetry() } }
        )
        RecorderDropdownMenuItem(
            text = { Text(stringResource(R.string.rename)) },
            onClick = remember(onRename) { { menu.value = false; onRename() } }
        )
        // Delete is drawn in the theme's error colour and marked destructive.
        RecorderDropdownMenuItem(
            text = { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) },
            onClick = remember(onDelete) { { menu.value = false; onDelete() } },
            destructive = true
        )
    }
}
