/*
 * Labels the archive toggle with the view it would switch to: "recent" while archived sessions are
 * shown, otherwise "archived".
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.ArchiveToggleLabel(showArchived: MutableState<Boolean>) {
    Text(stringResource(if (showArchived.value) R.string.ux_conversation_recent else R.string.ux_conversation_archived))
}
