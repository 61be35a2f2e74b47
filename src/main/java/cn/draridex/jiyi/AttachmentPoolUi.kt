/*
 * Shows the attachment pool as a list that can be filtered by file type and searched by name, and
 * sends import, rename and delete through one guarded change runner. Rows load on the IO
 * dispatcher whenever the refresh counter or AttachmentPool.changes changes. They are then
 * filtered in memory and handed to attachmentPoolItems. Rename and delete take two steps: a row
 * action stores its target in renaming or deleting, a dialog confirms, and change runs the work
 * and then bumps refresh so the list reloads. AttachmentPoolRow draws one entry with its menu, and
 * AttachmentNameDialog edits a name while keeping its extension.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With onSelect left null, rows offer no add item. With allowChanges false, the change runner
 * refuses every mutation and the import button is disabled.
 */
@Composable
fun AttachmentPoolScreen(
    onBack: () -> Unit,
    onSelect: ((ChatAttachment) -> Unit)? = null,
    onDeleted: (String) -> Unit = {},
    onRenamed: (ChatAttachment) -> Unit = {},
    allowChanges: Boolean = true,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so recomposition reuses the same api and thumbnail cache instead of
    // building new ones.
    val api = remember(context) { RecorderApi(context) }
    val thumbnails = remember(context) { AttachmentPoolThumbnails() }
    // Null means nothing has loaded yet, which is different from an empty pool; the empty message
    // checks for non-null so it does not appear before the first load finishes.
    val files = remember { mutableStateOf<List<AttachmentPoolListRow>?>(null) }
    val loadFailed = remember { mutableStateOf(false) }
    // Query and type filter are saveable so they survive recreation; the file list is not, and it
    // is simply loaded again.
    val query = rememberSaveable { mutableStateOf("") }
    val fileType = rememberSaveable { mutableStateOf<AttachmentFileType?>(null) }
    val listState = rememberLazyListState()
    // Single-flight flag for change; while it is true, further mutations are dropped rather than
    // queued.
    val changing = remember { mutableStateOf(false) }
    // Bumping this counter restarts the load effect, which is how both retry and post-change
    // reloads work.
    val refresh = remember { mutableIntStateOf(0) }
    val scrollToLatest = remember { mutableStateOf(false) }
    val loadChanges = AttachmentPool.changes.collectAsState()
    val renaming = remember { mutableStateOf<ChatAttachment?>(null) }
    val deleting = remember { mutableStateOf<ChatAttachment?>(null) }
    BackHandler(onBack = onBack)
    // The error argument is a string resource id and also forms the failure key, so each kind of
    // failure gets its own key, "attachment-pool-" followed by that id.
    fun change(error: Int, work: suspend () -> Unit) =
        attachmentPoolScreenChange(allowChanges, scope, changing, context, refresh, error, work)
    // A new refresh value or pool change restarts this effect and cancels any load still running.
    LaunchedEffect(refresh.intValue, loadChanges.value) {
        // Cleared before every attempt so a retry hides the error text while it loads.
        loadFailed.value = false
        try {
            files.value = withContext(Dispatchers.IO) { loadPoolRows(context) }
            // The jump to the top happens only after the new list is stored, and the flag is
            // consumed so later reloads keep the scroll position.
            if (scrollToLatest.value) {
                listState.requestScrollToItem(0)
                scrollToLatest.value = false
            }
        } catch (e: CancellationException) {
            // A restart caused by a key change cancels this load; rethrowing keeps it from being
            // counted as a load failure.
            throw e
        } catch (e: Exception) {
            // files keeps its previous list, but shown hides that list while this flag is set.
            loadFailed.value = true
        }
    }
    // The picker returns an empty list when the user cancels, and in that case nothing is started.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            change(R.string.chat_file_unavailable) {
                pickAttachments(uris, context, api, query, fileType, scrollToLatest)
            }
        }
    }
    // shown is empty both before the first load and after a failed one, so neither stale nor
    // missing data reaches the list.
    val shown = files.value.orEmpty().takeUnless { loadFailed.value }.orEmpty()
    val search = query.value
    val type = fileType.value
    // Recomputed only when the rows, search or type change. For example, a search of " IMG " is
    // trimmed to "IMG" and matches "photo_img.jpg" without regard to case, and a blank search
    // matches every row because contains("") is true.
    val filtered = remember(shown, search, type) {
        val trimmed = search.trim()
        shown.filter {
            (type == null || it.fileType == type) &&
                it.file.attachment.name.contains(trimmed, ignoreCase = true)
        }
    }
    // Returns to the top whenever the filter or search changes, so new results are not hidden
    // above the viewport; it also runs on first composition.
    LaunchedEffect(type, search) { listState.scrollToItem(0) }
    RecorderDetailPage(
        stringResource(R.string.pool_title),
        onBack,
        actions = {
            RecorderHeaderIconButton(
                R.drawable.ic_import_add,
                stringResource(R.string.chat_add_file),
                !changing.value && allowChanges,
                onClick = {
                    focusManager.clearFocus(force = true)
                    launcher.launch(arrayOf("*/*"))
                },
            )
        },
    ) {
        Text(
            stringResource(R.string.pool_sync_rule),
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (changing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (loadFailed.value) {
            Text(stringResource(R.string.audit_pool_load_failed), color = RecorderMuted)
            RecorderTextButton({ refresh.intValue++ }) { Text(stringResource(R.string.sync_retry)) }
        } else if (filtered.isEmpty() && files.value != null) {
            Text(stringResource(R.string.pool_empty), color = RecorderMuted)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Receives the same state holders and scope that the screen uses, so row actions work
            // on the screen's shared state.
            AttachmentPoolListContent(
                filtered,
                files,
                loadFailed,
                onSelect,
                thumbnails,
                allowChanges,
                context,
                api,
                scope,
                changing,
                refresh,
                renaming,
                deleting,
            )(this)
        }
        // Hidden only when the pool itself is empty. If a filter matches nothing, shown is still
        // non-empty, so the bar stays and the user can clear the filter.
        if (shown.isNotEmpty()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                RecorderFilterBar(
                    listOf<AttachmentFileType?>(null) + AttachmentFileType.entries,
                    type,
                    AttachmentPoolFilterLabel,
                    onType = { fileType.value = it },
                )
                RecorderSearchField(
                    search,
                    { query.value = it },
                    stringResource(R.string.pool_search),
                    trailing = { AttachmentPoolSearchTrailing(query) },
                )
            }
        }
    }
    renaming.value?.let { file ->
        AttachmentNameDialog(
            file,
            { renaming.value = null },
            {
                // The target is cleared first so the dialog closes at once; if another change is
                // already running, change refuses this one and the rename is not applied.
                renaming.value = null
                change(R.string.editor_save_failed) { renameAttachment(onRenamed, context, file, it) }
            },
        )
    }
    deleting.value?.let { file ->
        RecorderAlertDialog(
            { deleting.value = null },
            {
                RecorderTextButton(
                    {
                        deleting.value = null
                        change(R.string.editor_save_failed) {
                            // onDeleted runs only after the repository delete returns without
                            // throwing, so callers are told only of deletions that completed.
                            withContext(Dispatchers.IO) {
                                removeAttachment(context.applicationContext, file)
                            }
                            onDeleted(file.id)
                        }
                    },
                ) { Text(stringResource(R.string.pool_delete_action)) }
            },
            title = { Text(stringResource(R.string.pool_delete_title)) },
            text = { Text(stringResource(R.string.pool_delete_confirm, file.name)) },
            dismissButton = {
                RecorderTextButton({ deleting.value = null }) { Text(stringResource(R.string.editor_cancel)) }
            },
            confirmRole = RecorderActionRole.DANGER,
        )
    }
}

/**
 * Draws one pool entry; enabled gates both the row click and the menu button, while allowChanges
 * decides which menu items appear.
 */
@Composable
internal fun AttachmentPoolRow(
    row: AttachmentPoolListRow,
    thumbnails: AttachmentPoolThumbnails,
    enabled: Boolean,
    allowChanges: Boolean,
    onOpen: () -> Unit,
    onSelect: (() -> Unit)?,
    onAction: () -> Unit,
    onRetry: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val file = row.file
    val menu = remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(14.dp), color = RecorderSurface) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(enabled = enabled, onClick = onOpen)
                .padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AttachmentPoolPreview(file.attachment, file.hash, row.fileType, thumbnails)
            Spacer(Modifier.width(12.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    file.attachment.name,
                    color = RecorderDarkGreen,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, a size of 0 or of exactly 10_000_000 bytes shows the local-only
                // label, while 9_999_999 bytes shows synced or waiting, depending on file.synced.
                Text(
                    fileSizeText(file.attachment.size) + " · " + stringResource(
                        // 仅 1 字节至 1000 万字节以内的文件参与同步，其余只保存在本地。
                        if (file.attachment.size in 1L until 10_000_000L) {
                            if (file.synced) R.string.pool_synced else R.string.pool_waiting_sync
                        } else {
                            R.string.pool_local_only
                        },
                    ),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Rows that are not ready show an extra line saying the file needs parsing.
                if (!row.ready) Text(
                    stringResource(R.string.pool_needs_parse),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box {
                RecorderIconButton({ menu.value = true }, enabled = enabled) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                RecorderDropdownMenu(menu.value, { menu.value = false }) {
                    if (onSelect != null) {
                        DropdownMenuItem(
                            { Text(stringResource(R.string.editor_add)) },
                            onClick = {
                                menu.value = false
                                onSelect()
                            },
                        )
                        HorizontalDivider(color = RecorderOutline)
                    }
                    // The label and the click follow the same order of checks. A usable row opens
                    // through onAction; otherwise the item renames when changes are allowed, and
                    // retries parsing when they are not.
                    DropdownMenuItem(
                        {
                            Text(
                                stringResource(
                                    when {
                                        row.ready -> R.string.audit_open_attachment
                                        allowChanges -> R.string.pool_rename
                                        else -> R.string.chat_retry_parse
                                    },
                                ),
                            )
                        },
                        onClick = { menu.value = false; if (row.ready) onAction() else if (allowChanges) onRename() else onRetry() },
                    )
                    // Retry appears as a separate item whenever changes are allowed, and rename
                    // only for usable rows, because on unusable rows the primary item renames.
                    if (allowChanges) DropdownMenuItem(
                        { Text(stringResource(R.string.chat_retry_parse)) },
                        onClick = { menu.value = false; onRetry() },
                        enabled = allowChanges,
                    )
                    if (row.ready && allowChanges) DropdownMenuItem(
                        { Text(stringResource(R.string.pool_rename)) },
                        onClick = { menu.value = false; onRename() },
                        enabled = allowChanges,
                    )
                    // Delete is offered only when changes are allowed, and it sits below a
                    // divider.
                    if (allowChanges) {
                        HorizontalDivider(color = RecorderOutline)
                        DropdownMenuItem(
                            {
                                Text(
                                    stringResource(R.string.pool_delete_action),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            },
                            onClick = { menu.value = false; onDelete() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Edits only the part of the name before the extension; the extension is shown as a fixed suffix
 * and added back when the name is saved.
 */
@Composable
private fun AttachmentNameDialog(
    attachment: ChatAttachment,
    dismiss: () -> Unit,
    save: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableIntStateOf(0) }
    val checking = remember { mutableStateOf(false) }
    // The extension starts at the last dot, but only if that dot is neither the first nor the last
    // character. "report.final.pdf" gives ".pdf", ".bashrc" gives no suffix, and "notes." gives
    // none either.
    val suffix = attachment.name.lastIndexOf('.')
        .takeIf { it > 0 && it < attachment.name.lastIndex }
        ?.let { attachment.name.substring(it) }
        .orEmpty()
    // Keyed on the attachment id, so opening the dialog for a different file starts from that
    // file's name.
    val base = rememberSaveable(attachment.id) {
        mutableStateOf(attachment.name.removeSuffix(suffix))
    }
    // Only the base part is trimmed. With base "  draft " and suffix ".pdf", the name becomes
    // "draft.pdf".
    val name = base.value.trim() + suffix
    val valid = base.value.isNotBlank() && validAttachmentName(name)
    // Tapping outside the dialog does nothing while a check is running, so the dialog cannot close
    // halfway through a save.
    RecorderAlertDialog(
        { if (!checking.value) dismiss() },
        {
            RecorderTextButton(
                {
                    // The button is enabled only for a valid name that differs from the current
                    // one, so saving an unchanged name is not possible.
                    attachmentPoolSaveRename(scope, checking, context, name, save, error)
                },
                enabled = valid && name != attachment.name && !checking.value,
            ) {
                Text(stringResource(R.string.pool_rename))
            }
        },
        title = { Text(stringResource(R.string.pool_rename_title)) },
        text = {
            OutlinedTextField(
                base.value,
                {
                    attachmentNameChanged(it, base, error)
                },
                suffix = { attachmentNameLabel(suffix) },
                supportingText = {
                    attachmentNameSupport(valid, error)
                },
                isError = !valid || error.intValue != 0,
                enabled = !checking.value,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        dismissButton = {
            RecorderTextButton(dismiss, enabled = !checking.value) {
                Text(stringResource(R.string.editor_cancel))
            }
        },
    )
}

/**
 * Saves a new name once the remote review lets it through. A nonzero review result is kept as the
 * error message id and the dialog stays open; checking blocks the dialog while the review runs.
 */
private fun attachmentPoolSaveRename(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    context: Context,
    name: String,
    save: (String) -> Unit,
    error: MutableIntState,
) {
    if (checking.value) return
    checking.value = true
    scope.launch {
        try {
            val violation = SavedContentReview.reviewRemote(context, "attachment_name", name)
            error.intValue = violation
            if (violation == 0) save(name)
        } finally {
            checking.value = false
        }
    }
}

/** Any edit clears the previous review message, since it no longer applies to the new text. */
private fun attachmentNameChanged(value: String, base: MutableState<String>, error: MutableIntState) {
    base.value = value
    error.intValue = 0
}

/** The fixed extension shown after the editable part of the name. */
@Composable
private fun attachmentNameLabel(suffix: String) {
    if (suffix.isNotEmpty()) Text(suffix, color = RecorderMuted)
}

/** The review message when there is one, otherwise the invalid-name hint for an invalid name. */
@Composable
private fun attachmentNameSupport(valid: Boolean, error: MutableIntState) {
    if (error.intValue != 0) Text(stringResource(error.intValue))
    else if (!valid) Text(stringResource(R.string.pool_name_invalid))
}
