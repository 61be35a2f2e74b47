/*
 * Shows recordings that have not been transcribed yet, as a compact entry row with a count and as
 * a full page listing them. The entry only displays the count and forwards taps to its caller. The
 * page draws a status bar and a header over a pale background, then a scrolling list whose row
 * content is supplied by the caller. When there are no rows, the page shows a placeholder message
 * instead.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun HistoryUntranscribedEntry(
    count: Int,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = recorderShapes.large,
        color = recorderSurface
    ) {
        RecorderSettingsRow(
            icon = R.drawable.ic_question_mark,
            title = stringResource(R.string.transcription_not_started),
            value = stringResource(R.string.chapters_count, count),
            onClick = onClick
        )
    }
}

@Composable
internal fun HistoryUntranscribedScreen(
    rows: List<HistoryMotionRow>,
    onBack: () -> Unit,
    content: @Composable (HistoryMotionRow) -> Unit
) {
    RecorderStatusBar(color = recorderPale)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(recorderPale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecorderPageHeader(
            title = stringResource(R.string.transcription_not_started),
            onBack = onBack,
            backContainerColor = recorderSurface
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With an empty list only this placeholder is emitted, because items(0) adds nothing.
            if (rows.isEmpty()) {
                item { RecorderSectionEmpty(text = stringResource(R.string.no_audio_to_transcribe)) }
            }
            // Keys come from each row's key and must be unique within the list, since LazyColumn
            // rejects duplicate keys; stable keys keep item state attached to the right row when
            // the list changes.
            items(rows.size, key = { rows[it].key }) { index ->
                content(rows[index])
            }
        }
    }
}

/** A card in the page's colours that stands in for a list with nothing in it. */
@Composable
private fun RecorderSectionEmpty(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = recorderShapes.large,
        color = recorderSurface
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(20.dp),
            color = recorderMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
