/*
 * Shows a recording's overview as a list of entry cards and lets the user change the overview's
 * sort, compact mode and title, and rename or adjust single entries. Data flows from parent to
 * overview to sorted entries to sections, and each section becomes LazyColumn items. Cards look up
 * their full record by id in records. Every edit goes through the repository, and nothing is
 * changed locally, so results appear only after the caller passes in a new parent. The nullable
 * recordTitleId and the flags renameOverview and titleOnly decide which dialog is shown.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.Icons
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RecordingOverviewScreen(
    parent: HistoryRecord,
    records: List<HistoryRecord>,
    repository: HistoryRepository,
    onOpenRecord: (String) -> Unit,
    onBack: () -> Unit,
) {
    // This is keyed on parent, so a saved change shows up only when the caller supplies a
    // different parent value.
    val overview = remember(parent) { parent.overviewOrSingle() }
    // associateBy keeps the last record for a duplicate id. An entry whose recordId has no match
    // gets a null record on its card.
    val byId = remember(records) { records.associateBy { it.id } }
    val entries = remember(overview) { sortedOverviewEntries(overview) }
    // Only the first configured locale is used, and a locale change rebuilds times through the key
    // list below.
    val locale = LocalConfiguration.current.locales[0]
    val times = remember(
        parent.startedAt,
        parent.durationMs,
        overview.timeZoneId,
        locale,
    ) {
        RecordingOverviewTimes(
            startedAt = parent.startedAt,
            durationMs = parent.durationMs,
            timeZoneId = overview.timeZoneId,
            locale = locale,
        )
    }
    // groupBy keeps the order in which keys are first seen, so sections and their items follow the
    // order from sortedOverviewEntries. For example, with TIME sort, entries on two days give two
    // sections that each have a date. Entries all on one day give one section with neither date
    // nor label, so no header is emitted.
    val groups = remember(entries, overview.sort, times) {
        when (overview.sort) {
            // Date headers only appear when the entries span more than one day.
            RecordingOverviewSort.TIME -> entries.groupBy { times.day(it.startMs) }.let { days ->
                days.map { (day, items) ->
                    OverviewSection("day:$day", items, date = if (days.size > 1) times.date(items.first().startMs) else null)
                }
            }
            // Importance and category sections never set date, so their header is always the group
            // label with the section's entry count.
            RecordingOverviewSort.IMPORTANCE -> entries.groupBy { it.importance }.map { (importance, items) ->
                OverviewSection("importance:${importance.name}", items, label = importance.titleRes)
            }
            RecordingOverviewSort.CATEGORY -> entries.groupBy { it.kind }.map { (kind, items) ->
                OverviewSection("kind:${kind.name}", items, label = kind.titleRes)
            }
        }
    }
    // Keyed on parent.id, this dialog state is reset when a different recording is shown and
    // survives configuration changes. saveFailed uses plain remember, so an open error alert is
    // not restored after recreation.
    var renameOverview by rememberSaveable(parent.id) { mutableStateOf(false) }
    var recordTitleId by rememberSaveable(parent.id) { mutableStateOf<String?>(null) }
    var titleOnly by rememberSaveable(parent.id) { mutableStateOf(true) }
    var saveFailed by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    RecorderStatusBar(recorderSurface)
    Column(modifier = Modifier.fillMaxSize()) {
        RecordDetailHeader(onBack, R.string.chapters_overview) {
            RecorderIconButton(onClick = { renameOverview = true }, content = { Icon(Icons.Filled.Edit, null) })
        }
        // weight(1f) gives the list all the height left below the header.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(recorderPale),
            state = listState,
            contentPadding = PaddingValues(top = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed keys heading and sort cannot clash with section keys, which always carry a
            // day:, importance: or kind: prefix.
            item(key = "heading") {
                RecordingOverviewHeading(parent, overview, { renameOverview = true }) {
                    // Compact mode is flipped by saving a copy of the overview. A false result
                    // from the repository opens the error alert.
                    repository.saveRecordingOverviewSafely(parent, overview.copy(compact = !overview.compact)) { saveFailed = true }
                }
            }
            item(key = "sort") {
                RecordingOverviewSortBar(overview.sort) { sort ->
                    repository.saveRecordingOverviewSafely(parent, overview.copy(sort = sort)) { saveFailed = true }
                }
            }
            // A section gets a date header if it has a date. Otherwise it gets a group header if
            // its label is non-zero, and its record cards follow either way.
            groups.forEach { section ->
                if (section.date != null) {
                    item(key = section.key, contentType = "date") {
                        Text(section.date, modifier = Modifier.padding(horizontal = 22.dp, vertical = 4.dp), style = MaterialTheme.typography.titleSmall, color = recorderInk)
                    }
                } else if (section.label != 0) {
                    item(key = section.key, contentType = "group") {
                        RecordingOverviewGroup(section.label, section.entries.size)
                    }
                }
                // Record ids serve as LazyColumn keys, so each recordId has to appear only once
                // across all sections.
                items(section.entries.size, key = { section.entries[it].recordId }, contentType = { "record" }) { index ->
                    val entry = section.entries[index]
                    // The formatted range is cached per entry and recomputed only when times or
                    // the entry's bounds change.
                    val range = remember(times, entry.startMs, entry.endMs) { times.range(entry.startMs, entry.endMs) }
                    RecordingOverviewRecordCard(
                        parent = parent,
                        entry = entry,
                        record = byId[entry.recordId],
                        compact = overview.compact,
                        onOpen = { onOpenRecord(entry.recordId) },
                        onRename = { recordTitleId = entry.recordId; titleOnly = true },
                        onEdit = { recordTitleId = entry.recordId; titleOnly = false },
                    )
                }
            }
        }
    }

    // onSave returns the repository result. The dialog closes only when the save succeeds, and a
    // failure here leaves it open instead of raising the alert.
    if (renameOverview) {
        RecordingOverviewEditDialog(
            titleRes = R.string.chapters_rename_overview,
            labelRes = R.string.chapters_overview_name,
            value = overview.title,
            limit = 80,
            entry = null,
            onDismiss = { renameOverview = false },
            onSave = { title, _, _ ->
                val saved = repository.saveRecordingOverview(parent.id, overview.copy(title = title))
                if (saved) renameOverview = false
                saved
            },
        )
    }
    // Both the record and its overview entry have to resolve. While either lookup fails, the edit
    // dialog stays hidden even though recordTitleId is still set.
    val activeRecord = recordTitleId?.let(byId::get)
    val activeEntry = overview.entries.firstOrNull { it.recordId == recordTitleId }
    if (activeRecord != null && activeEntry != null) {
        // titleOnly picks the dialog title and whether the entry is passed in for adjusting. A
        // null kind or importance from the dialog falls back to the entry's current value.
        RecordingOverviewEditDialog(
            titleRes = if (titleOnly) R.string.chapters_rename_record else R.string.chapters_adjust,
            labelRes = R.string.chapters_title,
            value = overviewRecordTitle(activeRecord),
            limit = 20,
            entry = if (titleOnly) null else activeEntry,
            onDismiss = { recordTitleId = null },
            onSave = { title, kind, importance ->
                val saved = repository.editOverviewRecord(parent.id, activeRecord.id, title, kind ?: activeEntry.kind, importance ?: activeEntry.importance)
                if (saved) recordTitleId = null
                saved
            },
        )
    }
    // This alert reports failed compact or sort saves only, and both dismiss paths clear the flag.
    if (saveFailed) {
        RecorderAlertDialog(
            onDismissRequest = { saveFailed = false },
            confirmButton = { RecorderTextButton(onClick = { saveFailed = false }) { Text(stringResource(R.string.chapters_cancel), fontWeight = FontWeight.Black) } },
            title = { Text(stringResource(R.string.chapters_overview_title)) },
            text = { Text(stringResource(R.string.chapters_save_failed)) },
        )
    }
}

/**
 * Turns the Boolean result of saveRecordingOverview into a callback that runs only on failure.
 */
private fun HistoryRepository.saveRecordingOverviewSafely(parent: HistoryRecord, overview: RecordingOverview, onFailure: () -> Unit) {
    if (!saveRecordingOverview(parent.id, overview)) onFailure()
}
