/*
 * Shows a muted notice above the minutes translation progress for the selected record. The notice
 * text depends on whether a minutes language is set, and the progress view reads the model's
 * minutesTranslations.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class TranslationNoticeItem(
    private val selected: HistoryRecord,
    private val model: RecorderViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text =
                stringResource(
                    if (selected.minutesLanguage.isNotBlank()) {
                        R.string.aigc_translation_notice
                    } else {
                        R.string.aigc_generated_notice
                    },
                ),
            modifier = Modifier.padding(bottom = 12.dp),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        MinutesTranslationProgress(
            record = selected,
            jobs = model.minutesTranslations,
        )
    }
}

@Composable
internal fun LazyItemScope.TranslationSection(selected: HistoryRecord, model: RecorderViewModel) =
    with(TranslationNoticeItem(selected, model)) { Content() }
