/*
 * Renders a full-screen editor for a recording's result: transcript, summary, key points, action
 * items and the structured insights, plus dialogs for speaker renames and merges, term
 * replacement, category, restoring the original and confirming leave. Draft content, renames,
 * remembered voice identities and the undo stack come from a view model keyed by record id, and
 * every real change first pushes a snapshot of all four onto that stack. Saving cleans the draft,
 * hands it with the renames and enrollment permissions to the voiceprint controller, then clears
 * the view-model drafts and calls back. A single string state selects which dialog is open.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Edits one record. The record content seen at first composition for an id is kept, so only a new
 * id swaps in new content.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MeetingEditor(
    currentRecord: HistoryRecord,
    repository: HistoryRepository,
    onBack: () -> Unit,
    voiceprints: VoiceprintController? = null
) {
    // Pinned by id: a later currentRecord with the same id but changed fields is ignored while
    // this editor is open.
    val record = remember(currentRecord.id) { currentRecord }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A caller-supplied controller wins; otherwise one is built on this composition's scope and
    // rebuilt only when context or repository changes.
    val enrollment = voiceprints ?: remember(context, repository) { VoiceprintController(context, repository, scope) }
    val library by enrollment.library.collectAsState()
    // holdEditing returns a release function. It runs on dispose and before a new hold whenever
    // the record id or controller changes, so at most one hold from this editor is open.
    DisposableEffect(record.id, enrollment) {
        val closeHold = enrollment.holdEditing(record.id)
        onDispose { closeHold() }
    }
    // The view model outlives configuration changes, so the drafts below survive rotation until
    // close() clears them.
    val viewModel: MeetingReviewDrafts = viewModel()
    // The draft is a mutable state owned by the view model; delegating through it makes writes
    // here visible to the view model too.
    val draftState = remember(record.id) { viewModel.get(record) }
    var draft by draftState
    val localRenames = remember(record.id) { viewModel.renames(record) }
    val history = remember(record.id) { viewModel.undo(record) }
    val remembered = remember(record.id) { viewModel.remembered(record) }
    // Non-null opens the speaker name sheet for that label.
    var speakerTarget by remember { mutableStateOf<String?>(null) }
    // True from the moment save() starts until its coroutine ends. Every edit path checks it, so
    // nothing changes the draft mid-save.
    var saving by remember { mutableStateOf(false) }
    var category by rememberSaveable(record.id) { mutableStateOf(record.category) }
    // Pending choice in the category dialog, committed to category only on confirm.
    var categoryDraft by remember { mutableStateOf(category) }
    // Selected tab key, matching the first values in fields below; saveable, so it survives
    // process recreation, unlike the open dialog.
    var field by rememberSaveable(record.id) { mutableStateOf("transcript") }
    // Open dialog: "", "merge", "term", "category", "restore", "speaker" or "leave"
    var action by remember { mutableStateOf("") }
    // Shared inputs for the merge, term and speaker dialogs: the source label or search term, and
    // the new label or replacement.
    var original by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    // Recomputed each composition. Typing a change and then deleting it makes draft equal
    // record.result again, so dirty turns false if no renames or remembered identities remain,
    // even though undo entries exist.
    val dirty = draft != record.result || category != record.category ||
        localRenames.isNotEmpty() || remembered.isNotEmpty()
    // toList copies the renames and remembered identities, because both collections are later
    // cleared and refilled in place and the snapshot must not follow them.
    fun pushHistory() {
        history += MeetingReviewSnapshot(draft, category, localRenames.toList(), remembered.toList())
    }
    // Skips no-op edits and edits during a save, so each undo entry matches a real change.
    fun updateDraft(result: RecordingResult) {
        if (!saving && result != draft) {
            pushHistory()
            draft = result
        }
    }
    // Drops this record's drafts from the view model, so the next open starts from the stored
    // record, then leaves.
    fun close() {
        viewModel.clear(record.id)
        onBack()
    }
    // Shared by the back button and the system back gesture. It does nothing while saving, asks
    // first when there are unsaved changes, and otherwise closes at once.
    fun leave() {
        if (saving) return
        if (dirty) action = "leave" else close()
    }
    // The saving flag is set before launching, so a second tap returns early. Clearing action also
    // dismisses the leave dialog when save is confirmed from there.
    fun save() {
        if (saving) return
        saving = true
        action = ""
        scope.launch {
            try {
                if (dirty) {
                    // Removes the blank entries that newline splitting creates. Keywords are
                    // normalised only if they were edited: for example " a", "b ", "a", "" becomes
                    // "a", "b", then capped at 30 entries.
                    var cleanedDraft = draft.copy(
                        keyPoints = draft.keyPoints.filter { it.isNotBlank() },
                        actionItems = draft.actionItems.filter { it.isNotBlank() },
                        decisions = draft.decisions.filter { it.isNotBlank() },
                        keywords = if (draft.keywords == record.result.keywords) {
                            draft.keywords
                        } else {
                            draft.keywords.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(30)
                        }
                    )
                    // Blank tasks, such as rows added with "+" and never filled, are dropped. The
                    // list goes back through withTasks rather than copy.
                    if (cleanedDraft.tasks.isNotEmpty()) {
                        cleanedDraft = cleanedDraft.withTasks(cleanedDraft.tasks.filter { task -> task.task.isNotBlank() })
                    }
                    val renames = localRenames.toList()
                    // Built from the uncleaned draft against the stored result, with the current
                    // renames and remembered identities.
                    val permissions = reviewEnrollmentRequests(record.result, draft, localRenames, remembered.toSet())
                    // The edits lead back to the original result without renames
                    val restoredOriginal = record.originalResult != null &&
                        draft == record.originalResult && localRenames.isEmpty()
                    // Returns the entries whose voice enrollment failed. The revision itself is
                    // treated as saved, so the editor still closes below.
                    val failures = enrollment.saveRevision(
                        record,
                        cleanedDraft,
                        category,
                        renames,
                        permissions,
                        restoredOriginal
                    )
                    // Partial success: one message lists all failures, joined with commas.
                    if (failures.isNotEmpty()) {
                        val message = context.getString(
                            R.string.speaker_enrollment_partial,
                            failures.joinToString(", ")
                        )
                        RecorderFeedback.show(
                            RecorderFailure(
                                "speaker-edit",
                                message,
                                message
                            )
                        )
                    }
                }
                // Reached after a successful save, or when nothing changed.
                close()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A MeetingEditException picks its own message; anything else gets the generic
                // one. The editor stays open with the draft intact, so the user can retry.
                val errorResource = (cause as? MeetingEditException)?.messageRes
                    ?: R.string.editor_save_failed
                val message = context.getString(errorResource)
                RecorderFeedback.show(
                    RecorderFailure(
                        "speaker-edit",
                        message,
                        context.getString(R.string.editor_save_failed)
                    )
                )
            } finally {
                // Always runs, so a failure re-enables editing.
                saving = false
            }
        }
    }
    // Routes the system back gesture through the same unsaved-changes check as the back button.
    BackHandler(onBack = ::leave)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RecorderPale)
            .imePadding()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(description = stringResource(R.string.account_back), enabled = true, onClick = ::leave)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.editor_title),
                    color = RecorderInk,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = record.name,
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // Receives copies of the renames and remembered set. Picking a speaker opens the name
        // sheet through speakerTarget.
        ReviewSpeakers(
            record,
            draft,
            localRenames.toList(),
            remembered.toSet(),
            !saving
        ) { speakerTarget = it }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Clears inputs left over from the previous dialog before opening merge or term.
            ReviewButton(
                onClick = { original = ""; target = ""; action = "merge" },
                enabled = !saving
            ) {
                Text(stringResource(R.string.editor_merge_speakers))
            }
            ReviewButton(
                onClick = { original = ""; target = ""; action = "term" },
                enabled = !saving
            ) {
                Text(stringResource(R.string.editor_term_replace))
            }
            ReviewButton(
                onClick = { categoryDraft = category; action = "category" },
                enabled = !saving
            ) {
                Text(stringResource(category.labelRes) + " \u25be")
            }
        }
        // Tab keys paired with their labels. The keys are the values the field state and the
        // when-branches below compare against.
        val fields = listOf(
            "transcript" to R.string.editor_transcript,
            "summary" to R.string.editor_summary,
            "key" to R.string.editor_key_points,
            "action" to R.string.editor_action_items,
            "insights" to R.string.review_details
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            fields.forEach { (item, label) ->
                Column(modifier = Modifier.width(IntrinsicSize.Max)) {
                    RecorderTextButton(
                        onClick = { field = item },
                        modifier = Modifier.semantics { selected = field == item },
                        contentPadding = PaddingValues(horizontal = 12.dp)
                    ) {
                        Text(
                            stringResource(label),
                            color = if (field == item) RecorderDarkGreen else RecorderMuted
                        )
                    }
                    HorizontalDivider(
                        thickness = 2.dp,
                        color = if (field == item) RecorderGreen else Color.Transparent
                    )
                }
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            color = RecorderSurface
        ) {
            // Switching tabs discards any state remembered inside this subtree, so one tab's
            // editor state is never reused for another.
            key(field) {
                if (field == "insights") {
                    MeetingReviewInsights(draft) { updateDraft(it) }
                } else {
                    // Key points and action items are edited as one line per entry. An edit splits
                    // on newlines, so blank lines stay as empty entries until save filters them.
                    val text = when (field) {
                        "summary" -> draft.summary
                        "key" -> draft.keyPoints.joinToString("\n")
                        "action" -> draft.actionItems.joinToString("\n")
                        else -> draft.transcript
                    }
                    ReviewTextField(
                        text,
                        { value ->
                            updateDraft(
                                when (field) {
                                    "summary" -> draft.copy(summary = value)
                                    "key" -> draft.copy(keyPoints = value.split("\n"))
                                    "action" -> draft.copy(actionItems = value.split("\n"))
                                    else -> draft.copy(transcript = value)
                                }
                            )
                        },
                        Modifier.fillMaxSize(),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(lineHeight = 28.sp),
                        shape = RoundedCornerShape(16.dp)
                    )
                }
            }
        }
        // Only records that keep an original result can be restored.
        if (record.originalResult != null) {
            ReviewButton(
                onClick = { action = "restore" },
                enabled = !saving
            ) {
                Text(stringResource(R.string.editor_restore_original))
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (saving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Reflects dirty, so an edit that is typed and then undone shows as saved again.
            Text(
                text = stringResource(if (dirty) R.string.review_unsaved else R.string.review_saved),
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pops the last snapshot and restores draft, category, renames and remembered
                // together, replacing the collections' contents in place.
                ReviewButton(
                    onClick = {
                        if (history.isNotEmpty()) {
                            history.removeAt(history.lastIndex).let {
                                draft = it.result
                                category = it.category
                                localRenames.clear()
                                localRenames += it.renames
                                remembered.clear()
                                remembered += it.remembered
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = history.isNotEmpty() && !saving
                ) {
                    Text(stringResource(R.string.editor_undo))
                }
                ReviewButton(
                    onClick = ::save,
                    modifier = Modifier.weight(1f),
                    primary = true,
                    enabled = dirty && !saving
                ) {
                    Text(stringResource(R.string.review_save))
                }
            }
        }
    }
    // Sources are the original speaker references that map to this label once the current renames
    // are applied.
    speakerTarget?.let { speaker ->
        val sources = reviewSpeakerSources(record.result, localRenames, speaker)
        val names = library.profiles.map { it.name }
        // True only if every source identity is already remembered. It is false when there are no
        // sources.
        val remembersAll = sources.isNotEmpty() && sources.all { speakerReferenceIdentity(it) in remembered }
        SpeakerNameSheet(
            speaker,
            record,
            sources,
            names,
            remembersAll,
            true,
            { speakerTarget = null },
            speakerLabels(draft)
        ) { name: String, rememberVoice: Boolean ->
            val rename = speakerRename(draft, speaker, name)
            pushHistory()
            val next = rename.apply(draft)
            // The rename is recorded only when it changed the draft, so renaming to the same label
            // adds no entry.
            if (next != draft) {
                draft = next
                localRenames += rename
            }
            // References without an identity are skipped. Removing first and then adding only on
            // opt-in makes the checkbox state the final word.
            val identities = sources.mapNotNull { speakerReferenceIdentity(it) }.toSet()
            remembered.removeAll { it in identities }
            if (rememberVoice) remembered += identities
            speakerTarget = null
        }
    }
    // The lambdas give the dismiss handler (close without change), title, body, confirm button and
    // cancel button, all keyed on action.
    if (action.isNotEmpty()) {
        ReviewDialog(
            { action = "" },
            {
                Text(
                    stringResource(
                        when (action) {
                            "speaker" -> R.string.editor_speaker_dialog_title
                            "term" -> R.string.editor_term_dialog_title
                            "category" -> R.string.recording_change_category
                            "merge" -> R.string.editor_merge_speakers
                            "restore" -> R.string.editor_restore_dialog_title
                            else -> R.string.review_unsaved
                        }
                    )
                )
            },
            {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    when (action) {
                        "speaker", "merge" -> {
                            // Labels come from the current draft, so earlier renames in this
                            // session are already reflected.
                            val labels = speakerLabels(draft)
                            if (action == "merge") {
                                Text(stringResource(R.string.editor_merge_source))
                            }
                            // Choosing a source equal to the current target clears the target, so
                            // a merge never points at itself.
                            ReviewSpeakerChoices(labels, original) {
                                original = it
                                if (target == it) target = ""
                            }
                            if (labels.isEmpty()) {
                                Text(stringResource(R.string.editor_no_speaker_labels))
                            }
                            if (action == "merge") {
                                Text(stringResource(R.string.editor_merge_target))
                                // The target list leaves out the chosen source.
                                ReviewSpeakerChoices(labels.filter { it != original }, target) { target = it }
                                if (labels.size < 2) {
                                    Text(stringResource(R.string.editor_merge_need_two))
                                }
                                Text(stringResource(R.string.editor_merge_hint))
                            } else {
                                ReviewTextField(
                                    target,
                                    { target = it },
                                    Modifier.fillMaxWidth(),
                                    { Text(stringResource(R.string.editor_speaker_dialog_title)) }
                                )
                                Text(stringResource(R.string.editor_speaker_update_hint))
                                Text(stringResource(R.string.editor_same_name_merge_hint))
                            }
                        }
                        "term" -> {
                            ReviewTextField(
                                original,
                                { original = it },
                                Modifier.fillMaxWidth(),
                                { Text(stringResource(R.string.editor_term_dialog_title)) }
                            )
                            ReviewTextField(
                                target,
                                { target = it },
                                Modifier.fillMaxWidth(),
                                { Text(stringResource(R.string.editor_term_dialog_replace)) }
                            )
                            // Counts matches in the current draft and updates as the search term
                            // is typed.
                            Text(stringResource(R.string.editor_term_hit_count, meetingTermCount(draft, original)))
                        }
                        "category" -> {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                RecordingCategory.entries.forEach { choice ->
                                    ReviewChoice(categoryDraft == choice, { categoryDraft = choice }) {
                                        Text(stringResource(choice.labelRes))
                                    }
                                }
                            }
                        }
                        "restore" -> Text(stringResource(R.string.editor_restore_hint))
                        else -> Text(stringResource(R.string.review_leave_hint))
                    }
                }
            },
            {
                // A term replacement may have an empty replacement, which removes the term. A
                // merge needs two distinct labels.
                val valid = when (action) {
                    "merge" -> original.isNotBlank() && target.isNotBlank() && original != target
                    "term" -> original.isNotBlank()
                    "speaker" -> original.isNotBlank() && target.isNotBlank()
                    else -> true
                }
                ReviewButton(
                    onClick = {
                        if (action == "leave") {
                            save()
                        } else {
                            when (action) {
                                "speaker", "merge" -> {
                                    // Merge and speaker both apply a rename from original to
                                    // target. As in the sheet, only a rename that changes the
                                    // draft is recorded and made undoable.
                                    val rename = speakerRename(draft, original, target)
                                    val next = rename.apply(draft)
                                    if (!saving && next != draft) {
                                        pushHistory()
                                        draft = next
                                        localRenames += rename
                                    }
                                }
                                "term" -> updateDraft(replaceMeetingTerm(draft, original, target))
                                "category" -> if (!saving && categoryDraft != category) {
                                    pushHistory()
                                    category = categoryDraft
                                }
                                "restore" -> record.originalResult?.let {
                                    if (!saving) {
                                        pushHistory()
                                        draft = it
                                        localRenames.clear()
                                        remembered.clear()
                                    }
                                }
                            }
                            // Closes the dialog even when the confirm changed nothing.
                            action = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    primary = true,
                    enabled = valid
                ) {
                    Text(
                        stringResource(
                            when (action) {
                                "leave" -> R.string.review_save
                                "merge" -> R.string.editor_speaker_dialog_merge
                                "term" -> R.string.editor_term_dialog_replace
                                "restore" -> R.string.editor_restore_original
                                else -> R.string.editor_speaker_dialog_save
                            }
                        )
                    )
                }
            },
            {
                // In the leave dialog this button discards: close() drops the view-model drafts.
                // Elsewhere it only dismisses.
                ReviewButton(
                    onClick = {
                        if (action == "leave") {
                            action = ""
                            close()
                        } else {
                            action = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    warning = action == "leave"
                ) {
                    Text(stringResource(if (action == "leave") R.string.review_discard else R.string.review_cancel))
                }
            }
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewSpeakerChoices(
    speakers: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    // Few short labels fit as chips; otherwise a scrollable radio list
    if (speakers.size <= 6 && speakers.all { it.length <= 18 }) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            speakers.forEach { speaker ->
                ReviewChoice(selected == speaker, { onSelect(speaker) }) {
                    Text(speaker)
                }
            }
        }
    } else {
        Column(
            modifier = Modifier
                .heightIn(max = 180.dp)
                .verticalScroll(rememberScrollState())
        ) {
            speakers.forEach { speaker ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected == speaker, role = Role.RadioButton) { onSelect(speaker) }
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a null onClick, the whole row's selectable modifier handles taps and
                    // semantics as one radio target.
                    RadioButton(selected = selected == speaker, onClick = null)
                    Text(speaker, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
internal fun MeetingReviewInsights(
    result: RecordingResult,
    onChange: (RecordingResult) -> Unit
) {
    // Without structured tasks, the non-blank action items are shown as tasks
    val tasks = remember(result.tasks, result.actionItems) {
        if (result.tasks.isEmpty()) {
            result.actionItems.filter { it.isNotBlank() }.map { MeetingTask(it) }
        } else {
            result.tasks
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // One decision per line. Blank lines stay as empty entries until save filters them.
        item("decisions") {
            ReviewTextField(
                result.decisions.joinToString("\n"),
                { onChange(result.copy(decisions = it.split("\n"))) },
                Modifier.fillMaxWidth()
            )
        }
        item("keywords") {
            // Keywords are joined with ", " and split on ",". Leading spaces are dropped from each
            // entry, and save trims the rest.
            ReviewTextField(
                result.keywords.joinToString(", "),
                { onChange(result.copy(keywords = it.split(",").map { entry -> entry.trimStart() })) },
                Modifier.fillMaxWidth()
            )
        }
        // Keys are positions, so each field keeps its slot. Edits replace only the summary at that
        // index.
        itemsIndexed(result.speakerSummaries, key = { index, _ -> "speaker-summary-$index" }) { index, summary ->
            ReviewTextField(
                summary.summary,
                { value ->
                    onChange(
                        result.copy(
                            speakerSummaries = result.speakerSummaries.mapIndexed { position, item ->
                                if (position == index) item.copy(summary = value) else item
                            }
                        )
                    )
                },
                Modifier.fillMaxWidth(),
                { Text(summary.speaker) }
            )
        }
        // Edits replace one position of the displayed list, which may be the derived one, and pass
        // the whole list to withTasks.
        itemsIndexed(tasks, key = { index, _ -> "task-$index" }) { index, task ->
            fun update(position: Int, changed: MeetingTask) {
                onChange(result.withTasks(tasks.mapIndexed { current, item -> if (current == position) changed else item }))
            }
            ReviewTextField(
                task.task,
                { update(index, task.copy(task = it)) },
                Modifier.fillMaxWidth()
            )
        }
        item("add-task") {
            // Adds an empty task to edit. Save drops it if it is still blank.
            ReviewButton(onClick = { onChange(result.withTasks(tasks + MeetingTask(""))) }) {
                Text("+")
            }
        }
        // The heading appears only when there are personality analyses to list under it.
        if (result.speakerPersonalities.isNotEmpty()) {
            item("personality-heading") {
                Text(stringResource(R.string.meeting_insights), style = MaterialTheme.typography.titleSmall)
            }
        }
        // Edits replace only the analysis at that position, keeping the speaker label shown as the
        // field's label.
        itemsIndexed(result.speakerPersonalities, key = { index, _ -> "personality-$index" }) { index, personality ->
            ReviewTextField(
                personality.analysis,
                { value ->
                    onChange(
                        result.copy(
                            speakerPersonalities = result.speakerPersonalities.mapIndexed { position, item ->
                                if (position == index) item.copy(analysis = value) else item
                            }
                        )
                    )
                },
                Modifier.fillMaxWidth(),
                { Text(personality.speaker) }
            )
        }
    }
}
