/*
 * Builds the top bar and the title block of a recording's detail screen. RecordDetailHeader lays
 * out a back button, a title string and caller-supplied actions in one row. RecordingDetailTitle
 * stacks an editable topic subtitle over an editable meeting name. It chooses which of the two
 * carries the record's "title" bounds from whether a topic exists and from the stored subtitle
 * preference. Edits leave only through the onSubtitle and onRename callbacks.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecordDetailHeader(
    onBack: () -> Unit,
    @StringRes titleRes: Int = R.string.record_detail_title,
    actions: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(recorderSurface)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackButton(stringResource(R.string.account_back), enabled = true, onClick = onBack)
        // Weight 1f lets the title take all the width that the back button and actions leave, so
        // the actions stay at the trailing edge.
        Text(
            text = stringResource(titleRes),
            modifier = Modifier.weight(1f),
            color = recorderInk,
            fontSize = 20.sp,
            lineHeight = 28.sp,
            fontWeight = FontWeight.Bold
        )
        actions()
    }
}

@Composable
fun RecordingDetailTitle(
    record: HistoryRecord,
    dismissRequest: Int,
    onSubtitle: (String) -> Boolean,
    onRename: (String) -> Boolean,
    isNameTaken: (String) -> Boolean = { false }
) {
    val topic = record.topicSubtitle()
    // A blank topic forces subtitle mode off even when the preference is on, so the meeting name
    // then gets the title bounds.
    val subtitleMode = topic.isNotBlank() && RecordTitlePreference.useSubtitle(LocalContext.current)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AigcClipboard(enabled = record.hasGeneratedTopic()) {
            EditableRecordingSubtitle(
                id = record.id,
                title = topic,
                modifier = if (subtitleMode) Modifier.recordBounds(record.id, "title") else Modifier,
                onSave = onSubtitle
            )
        }
        // The generated-content label appears under the subtitle only when hasGeneratedTopic holds
        // for this record.
        if (record.hasGeneratedTopic()) {
            Text(
                stringResource(R.string.aigc_generated_label),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Its bounds condition is the negation of the subtitle's, so exactly one editor gets
        // recordBounds(record.id, "title"). Only this editor receives dismissRequest.
        EditableMeetingTitle(
            id = record.id,
            title = record.name,
            dismissRequest = dismissRequest,
            modifier = if (!subtitleMode) Modifier.recordBounds(record.id, "title") else Modifier,
            isNameTaken = isNameTaken,
            onSave = onRename
        )
    }
}
