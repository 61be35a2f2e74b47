/*
 * Lazy-list item showing the record's notebook tools and an editor-titled button, followed by 14dp
 * of spacing. Clicking the button sends the record's id to onReview through RecordReviewAction.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class ReviewActionItem(
    private val selected: HistoryRecord,
    private val onReview: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        NotebookRecordTools(record = selected)
        RecorderActionButton(
            text = stringResource(R.string.editor_title),
            onClick = RecordReviewAction(
                onReview = onReview,
                selected = selected
            )
        )
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * Lets callers inside a lazy item call ReviewSection directly; it builds the item and runs it with
 * the current scope.
 */
@Composable
internal fun LazyItemScope.ReviewSection(selected: HistoryRecord, onReview: (String) -> Unit) =
    ReviewActionItem(selected, onReview)(this)
