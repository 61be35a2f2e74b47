/*
 * Renders the string resource id given at construction as a single line of text that never wraps,
 * for use in a RowScope slot.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class NotebookTitleText(private val title: Int) : @Composable (RowScope) -> Unit { @Composable override fun invoke(receiver: RowScope) { Text(stringResource(title), softWrap = false, maxLines = 1) }
}
