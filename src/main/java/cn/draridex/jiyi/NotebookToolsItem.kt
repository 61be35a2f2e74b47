/*
 * Renders notebook tools for a selected record, then an always-enabled editor button whose click
 * reports the record id to onReview, then fixed spacing.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class NotebookToolsItem(
    private val selected: HistoryRecord,
    private val onReview: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        NotebookRecordTools(selected)
        RecorderActionButton(
            text = stringResource(R.string.editor_title),
            enabled = true,
            onClick = ReviewClickAction(onReview, selected),
        )
        Spacer(Modifier.height(14.dp))
    }
}
