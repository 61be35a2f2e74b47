/*
 * Composables that draw a recording's chapter overview: a heading with the title, start time, full
 * length and chapter count, a sort bar, group labels and one card per entry. The caller owns all
 * shared state and passes it in, along with callbacks for rename, density, sort, open and edit.
 * Each card keeps only whether its own menu is open. A card whose linked record is null still
 * shows its time range and labels, but it shows a fallback title and turns off opening and its
 * menu.
 */
package cn.draridex.jiyi

import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Both the title text and the pencil button call onRename, so the whole title works as a rename
 * target.
 */
@Composable
fun RecordingOverviewHeading(
    parent: HistoryRecord,
    overview: RecordingOverview,
    onRename: () -> Unit,
    onDensity: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = overview.title,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClickLabel = stringResource(R.string.chapters_rename_overview), onClick = onRename),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = recorderInk,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp
                )
            )
            RecorderIconButton(onRename, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Filled.Edit, null, modifier = Modifier.size(18.dp))
            }
        }
        // A startedAt of zero or less is treated as no start time, and the date line is left out.
        if (parent.startedAt > 0L) {
            // A new formatter is built on each composition in the default locale, so setting its
            // zone affects only this text; times are shown in the recording's zone, not the
            // device's.
            val format = DateFormat.getDateTimeInstance()
            format.timeZone = TimeZone.getTimeZone(overview.timeZoneId)
            Text(
                text = format.format(Date(parent.startedAt)),
                color = recorderMuted
            )
        }
        // Zero is a valid length and is shown; only a negative durationMs hides the line.
        if (parent.durationMs >= 0L) Text(
            text = stringResource(R.string.chapters_full_audio, recordingTime(parent.durationMs)),
            color = recorderMuted
        )
        if (parent.isExample) Text(stringResource(R.string.example_label), color = recorderMuted)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.chapters_count, overview.entries.size),
                modifier = Modifier.weight(1f),
                color = recorderInk,
                style = MaterialTheme.typography.titleSmall
            )
            // The label names the mode the button switches to: in compact mode it offers the card
            // view, otherwise it offers the compact view.
            RecorderTextButton(onDensity) {
                Text(
                    stringResource(if (overview.compact) R.string.chapters_cards else R.string.chapters_compact),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

@Composable
fun RecordingOverviewSortBar(
    selected: RecordingOverviewSort,
    onSelect: (RecordingOverviewSort) -> Unit
) {
    Surface(
        modifier = Modifier.padding(horizontal = 18.dp),
        shape = RoundedCornerShape(14.dp),
        color = recorderSoftOrange
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // There is one equal-width segment per enum constant, in declaration order; only the
            // segment equal to selected gets the lighter surface colour.
            RecordingOverviewSort.entries.forEach { item ->
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(11.dp),
                    color = if (selected == item) recorderSurface else recorderSoftOrange
                ) {
                    RecordingOverviewSortItem(
                        selected = selected,
                        order = item,
                        onSelect = onSelect
                    )
                }
            }
        }
    }
}

/**
 * label is a string resource id, not text, and count reuses the same plural-style chapter count
 * string as the heading.
 */
@Composable
fun RecordingOverviewGroup(label: Int, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            stringResource(label),
            modifier = Modifier.weight(1f),
            color = recorderInk,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            stringResource(R.string.chapters_count, count),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun RecordingOverviewRecordCard(
    parent: HistoryRecord,
    entry: RecordingOverviewEntry,
    record: HistoryRecord?,
    compact: Boolean,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onEdit: () -> Unit
) {
    // Keying on recordId resets the menu to closed when this card slot is reused for a different
    // record.
    val menu = remember(entry.recordId) { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        shape = RoundedCornerShape(if (compact) 10.dp else 17.dp),
        color = recorderSurface,
        border = BorderStroke(1.dp, recorderOutline)
    ) {
        // Opening is enabled only when the record was found, so a missing record makes the row
        // inert.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = record != null, onClick = onOpen)
                .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The end time is added only when endMs is after startMs. With startMs 60000 and
                // endMs 90000 the text is the two clocks joined by a dash. With an equal or
                // earlier end, only the start clock shows.
                Text(parent.overviewClock(entry.startMs) + if (entry.endMs > entry.startMs) "—${parent.overviewClock(entry.endMs)}" else "", color = recorderMuted, style = MaterialTheme.typography.labelSmall)
                // If the record is null, a localized placeholder stands in for the title.
                Text(record?.let(::overviewRecordTitle) ?: stringResource(R.string.chapters_unavailable), color = recorderInk, style = MaterialTheme.typography.titleSmall)
                // The summary preview appears only in card mode and only for a found record;
                // collapsing whitespace keeps blank lines from using up the two-line limit.
                if (!compact && record != null) Text(record.result.summary.summaryPreviewForOverview(), maxLines = 2, overflow = TextOverflow.Ellipsis, color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(stringResource(entry.kind.titleRes), color = recorderMuted, style = MaterialTheme.typography.labelSmall)
                    // Only IMPORTANT entries get the accent colour; every other importance uses
                    // the muted colour.
                    Text(
                        stringResource(entry.importance.titleRes),
                        color = if (entry.importance == RecordingImportance.IMPORTANT) recorderAccent else recorderMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Box {
                // The menu button is disabled along with the row when the record is missing, so
                // rename and edit can't be reached for it.
                RecorderIconButton(onClick = { menu.value = true }, enabled = record != null) {
                    Icon(Icons.Filled.MoreVert, null)
                }
                RecorderDropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // The shared menu state is passed in so the menu content can close it after an
                    // action.
                    RecordingOverviewDropdownContent(menu, onRename, onEdit)
                }
            }
        }
    }
}

/**
 * Each run of whitespace, including newlines and tabs, becomes one space, and then the ends are
 * trimmed; for example "a\n\n  b " becomes "a b".
 */
private fun String.summaryPreviewForOverview() =
    replace(Regex("\\s+"), " ").trim()
