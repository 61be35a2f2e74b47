/*
 * Shows one trash list built from two sources: history records, collected as state from the
 * repository's trash flow, and pending records that the PendingRecordStore holds with a positive
 * deletedAt. Both become TrashRow entries, sorted with the newest deletion first. Restore acts on
 * a row at once. Permanent deletion first sets selectedDeletion, which opens a confirmation
 * dialog, and then runs in a coroutine while isDeleting disables every action. History changes
 * reach the screen through the flow, but pendingTrash is a snapshot that has to be reloaded by
 * hand after each change.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TrashScreen(
    model: RecorderViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Recomposes whenever the repository emits, so the history side never needs a manual reload.
    val trash by model.historyRepository.trash.collectAsState()
    val scope = rememberCoroutineScope()
    val pendingStore = remember(context, model.historyRepository) {
        PendingRecordStore(context, model.historyRepository.accountOwner)
    }
    var pendingTrash by remember(pendingStore) {
        // includeDeleted = true loads every pending record, and the filter keeps only those with a
        // deletion time. The list is not observed afterwards, so every write to the store must be
        // followed by a reload like this one.
        mutableStateOf(pendingStore.load(includeDeleted = true).filter { it.deletedAt > 0L })
    }
    // Keyed on pendingStore, so a new store resets the selection and the deleting flag.
    var selectedDeletion by remember(pendingStore) { mutableStateOf<TrashDeletion?>(null) }
    var isDeleting by remember(pendingStore) { mutableStateOf(false) }
    val rows = remember(trash, pendingTrash) {
        // History records are grouped by deletedAt, so records trashed at the same instant form
        // one group. Only what overviewRootRecords returns for each group becomes a row. The
        // "history:" and "pending:" key prefixes keep keys from the two sources apart.
        val historyRows = trash
            .groupBy { record -> record.deletedAt }
            .values
            .flatMap { records -> overviewRootRecords(records) }
            .map { record ->
                TrashRow(
                    key = "history:${record.id}",
                    title = overviewRecordTitle(record),
                    deletedAt = record.deletedAt,
                    record = record,
                )
            }
        val pendingRows = pendingTrash.map { pending ->
            TrashRow(
                key = "pending:${pending.path}",
                title = pending.customSubtitle.ifBlank { pending.name },
                deletedAt = pending.deletedAt,
                pendingPath = pending.path,
            )
        }
        (historyRows + pendingRows).sortedByDescending { row -> row.deletedAt }
    }

    // Without a row the whole trash is selected; otherwise the row and the records deleted together with it.
    fun requestDelete(row: TrashRow? = null) {
        val historyRecords = if (row == null) {
            trash
        } else {
            // The related ids are further limited to the row's own deletion time. For example, if
            // the row was deleted at 1000 and a related record at 2000, that record stays in
            // trash. A pending row has no record and selects no history.
            row.record?.let { record ->
                val relatedIds = overviewRelatedIds(trash, record.id)
                trash.filter { history -> history.id in relatedIds && history.deletedAt == row.deletedAt }
            } ?: emptyList()
        }
        val pendingRecords = if (row == null) {
            pendingTrash
        } else {
            pendingTrash.filter { pending -> pending.path == row.pendingPath && pending.deletedAt == row.deletedAt }
        }
        // Both maps record each item's deletion time. A null title marks the empty-everything
        // case, which later picks the dialog's strings.
        val deletion = TrashDeletion(
            historyRecords.associate { history -> history.id to history.deletedAt },
            pendingRecords.associate { pending -> pending.path to pending.deletedAt },
            row?.title,
        )
        // A selection that covers nothing opens no dialog.
        selectedDeletion = if (deletion.count > 0) deletion else null
    }

    // The result is how many items left the trash, measured as the drop in list size. For example,
    // 4 before and 1 after gives 3. coerceAtLeast(0) keeps a list that grew in the meantime from
    // giving a negative count.
    fun restore(row: TrashRow): Result<Int> = runCatching {
        val historyId = row.record?.id
        if (historyId != null) {
            val before = model.historyRepository.trash.value.size
            // The count is read from trash.value right after this call. If that value has not
            // changed yet, the count is 0 and no toast appears.
            model.historyRepository.restore(historyId)
            (before - model.historyRepository.trash.value.size).coerceAtLeast(0)
        } else {
            // A row without a record must have a path. If it has neither, checkNotNull throws,
            // runCatching catches it and the failure path reports it.
            val pendingPath = checkNotNull(row.pendingPath)
            pendingStore.restore(pendingPath)
            // Read after the store restore but before pendingTrash is reassigned, so it still
            // holds the old size.
            val before = pendingTrash.size
            pendingTrash = pendingStore.load(includeDeleted = true).filter { it.deletedAt > 0L }
            (before - pendingTrash.size).coerceAtLeast(0)
        }
    }.onSuccess { restoredCount ->
        if (restoredCount > 0) {
            TopToast.show(context.getString(R.string.trash_restored_count, restoredCount))
        }
    }.onFailure { error ->
        RecorderFeedback.show(
            RecorderFailure(
                owner = "trash-restore",
                detail = error.localizedMessage.orEmpty(),
                summary = context.getString(R.string.trash_operation_failed),
            ),
        )
    }

    // Back is disabled while a deletion runs, so the screen cannot be left partway through.
    RecorderDetailPage(
        title = stringResource(R.string.trash_title),
        onBack = onBack,
        backEnabled = !isDeleting,
        actions = {
            RecorderTextButton(
                onClick = { requestDelete() },
                enabled = rows.isNotEmpty() && !isDeleting,
                modifier = Modifier.widthIn(max = 148.dp),
                role = RecorderActionRole.DANGER,
            ) {
                Text(stringResource(R.string.trash_empty_action))
            }
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tests the raw lists rather than rows. Either source alone is enough to show the
            // list.
            if (trash.isEmpty() && pendingTrash.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = recorderSurface,
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.trash_hint), color = recorderMuted)
                        RecorderTextButton(onClick = onBack) {
                            Text(stringResource(android.R.string.ok))
                        }
                    }
                }
            } else {
                Text(stringResource(R.string.trash_hint), color = recorderMuted)
                // The count is of raw items, so it can exceed the number of rows when a history
                // row stands for several grouped records.
                RecorderSettingsGroup(
                    title = stringResource(R.string.trash_count, trash.size + pendingTrash.size),
                ) {
                    rows.forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(row.title, modifier = Modifier.weight(1f))
                            RecorderTextButton(
                                onClick = { restore(row) },
                                enabled = !isDeleting,
                            ) {
                                Text(stringResource(R.string.trash_restore))
                            }
                            RecorderTextButton(
                                onClick = { requestDelete(row) },
                                enabled = !isDeleting,
                                role = RecorderActionRole.DANGER,
                            ) {
                                Text(stringResource(R.string.trash_delete_forever))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while a deletion is selected. Dismissing it clears the selection
    // without deleting anything.
    selectedDeletion?.let { deletion ->
        RecorderAlertDialog(
            onDismissRequest = { selectedDeletion = null },
            confirmButton = {
                RecorderTextButton(
                    onClick = {
                        if (!isDeleting) {
                            // The dialog closes before the work starts. The isDeleting check
                            // ignores repeated taps while a deletion is already running.
                            selectedDeletion = null
                            isDeleting = true
                            scope.launch {
                                runCatching {
                                    // History deletion runs first inside the same runCatching. If
                                    // it throws, the pending paths are not deleted.
                                    withContext(Dispatchers.IO) {
                                        deletion.delete(context, model.historyRepository, pendingStore)
                                    }
                                }.onFailure { error ->
                                    RecorderFeedback.show(
                                        RecorderFailure(
                                            owner = "trash-delete",
                                            detail = error.localizedMessage.orEmpty(),
                                            summary = context.getString(R.string.trash_operation_failed),
                                        ),
                                    )
                                }
                                // Runs after both success and failure, so the pending list shows
                                // whatever was actually removed. The history list refreshes
                                // through its flow.
                                pendingTrash = pendingStore.load(includeDeleted = true).filter { it.deletedAt > 0L }
                                isDeleting = false
                            }
                        }
                    },
                ) {
                    // A null title means the whole trash is being emptied, so the button uses the
                    // empty-trash label.
                    Text(
                        stringResource(
                            if (deletion.title == null) R.string.trash_empty_action else R.string.trash_delete_forever,
                        ),
                    )
                }
            },
            title = {
                Text(
                    stringResource(
                        if (deletion.title == null) R.string.trash_empty_action else R.string.trash_delete_forever,
                    ),
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (deletion.title != null) {
                        Text(deletion.title, fontWeight = FontWeight.SemiBold)
                    }
                    // The item count is passed as the format argument of the confirmation text.
                    Text(
                        stringResource(
                            if (deletion.title == null) R.string.trash_empty_confirm else R.string.trash_delete_confirm,
                            deletion.count,
                        ),
                    )
                }
            },
            dismissButton = {
                RecorderTextButton(onClick = { selectedDeletion = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            confirmRole = RecorderActionRole.DANGER,
        )
    }
}
