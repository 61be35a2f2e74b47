/*
 * Shows two dropdown entries, rename above edit chapters, in a column. Each click first sets the
 * shared menu flag to false, which closes the menu, and only then runs that entry's own callback.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.RecordingOverviewDropdownContent(
    menu: MutableState<Boolean>,
    onRename: () -> Unit,
    onEdit: () -> Unit,
) {
    RecorderDropdownMenuItem(
        text = { Text(stringResource(R.string.overview_rename_recording)) },
        onClick = {
            menu.value = false
            onRename()
        },
    )
    RecorderDropdownMenuItem(
        text = { Text(stringResource(R.string.overview_edit_chapters)) },
        onClick = {
            menu.value = false
            onEdit()
        },
    )
}
