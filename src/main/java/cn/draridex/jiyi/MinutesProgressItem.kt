/*
 * Lazy-list item that passes the selected record and the model's minutesTranslations jobs to
 * MinutesTranslationProgress.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MinutesProgressItem(
    private val selected: HistoryRecord,
    private val model: RecorderViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        MinutesTranslationProgress(record = selected, jobs = model.minutesTranslations)
    }
}
