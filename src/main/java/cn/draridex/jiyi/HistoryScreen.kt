/*
 * The HISTORY tab. The caller's navigation decides what it shows: the list settings page, the
 * untranscribed page, a long-recording overview, a recording's parameters, a pending recording,
 * or a saved record, which fades in over the list. The list itself holds the category, project,
 * search and heatmap-day filters, the sort and display settings, which are kept in preferences,
 * the delete confirmation and project management. Pulling the list down opens the calendar
 * heatmap through the shared transition state, and picking a day there limits the list to that
 * day. The minutes editor opened from a record covers the whole tab until it is closed.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Picks what the HISTORY tab draws and builds its list from the records and the pending
 * recordings. Records are cut down to overview roots, pending and saved items are filtered on
 * their own terms, and the motion rows that survive are sorted, steadied by HistoryListOrder and
 * grouped into entries. Full-screen routes are tried in a fixed order, each returning early:
 * minutes editor, project management, list settings, untranscribed page, then the overview,
 * parameters and pending-audio routes. Otherwise AnimatedContent switches between the selected
 * record and the list hosted in the heatmap transition. Effects take in an outside day, forward
 * the settings request, and drive audio focus and the jump to a picked day.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HistoryScreen(
    records: List<HistoryRecord>,
    model: RecorderViewModel,
    onImportAudio: () -> Unit,
    recordId: String?,
    excerpt: String,
    onReviewRecord: (String) -> Unit,
    onDuplicateTarget: (String) -> Unit,
    onCloseReview: () -> Unit,
    focusAudioRequestId: String?,
    onFocusAudioHandled: () -> Unit,
    historyListState: HistoryListState,
    reviewTranscriptSourceField: String,
    reviewTranscriptSourceStart: Int,
    onLoginRequired: () -> Unit,
    historySettings: Boolean,
    onOpenProjectTrash: () -> Unit,
    onImportLinks: () -> Unit,
    embedded: Boolean,
    onOpenSettings: () -> Unit,
    onOpenResourcePool: () -> Unit,
    historyUntranscribed: Boolean,
    onOpenUntranscribed: () -> Unit,
    onManagingProjectsChange: (Boolean) -> Unit,
    onTranscribeVisible: (String) -> Unit,
    heatmapTransition: HistoryHeatmapTransitionState,
    heatmapScrollIndex: Long?,
    onHeatmapScrollIndexUsed: () -> Unit,
) {
    val context = LocalContext.current
    // Kept as State rather than read here, so the row content and record page read the latest
    // value when they recompose.
    val ui = model.uiState.collectAsState()
    val pending = historyListState.pending
    // Sort order, direction and display style survive restarts, one set per account.
    val viewPreferences = remember(context) {
        context.getSharedPreferences(AccountSession.scopedName(context, "history-view"), Context.MODE_PRIVATE)
    }
    // The filters, search and picked day are saveable, so they survive recreation; the sort and
    // display settings below come from preferences instead.
    val historyFilter = rememberSaveable(init = HistoryFilterStateFactory)
    val projectFilter = rememberSaveable(init = ProjectFilterStateFactory)
    val search = rememberSaveable { mutableStateOf("") }
    val heatmapDay = rememberSaveable(init = HeatmapDayState)
    // Set whenever a day is picked, and handed to historyJumpToDay, which scrolls the list to that
    // day.
    val jumpToHeatmapDay = rememberSaveable { mutableStateOf(false) }
    // With nothing stored, getString returns null and valueOrDefault picks the default sort; a
    // false "ascending" default means descending order.
    val sortOrder = remember(viewPreferences) { mutableStateOf(HistorySort.valueOrDefault(viewPreferences.getString("sort", null))) }
    val sortAscending = remember(viewPreferences) { mutableStateOf(viewPreferences.getBoolean("ascending", false)) }
    val display = remember(viewPreferences) { mutableStateOf(HistoryDisplay.valueOrDefault(viewPreferences.getString("display", null))) }
    // Read once per context; the title setting below updates this state and saves the preference
    // in the same step.
    val useSubtitle = remember(context) { mutableStateOf(RecordTitlePreference.useSubtitle(context)) }
    val manageProjects = rememberSaveable { mutableStateOf(false) }
    val editingRecord = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the deletion waiting for confirmation; null means no dialog. Plain remember, because a
    // lambda cannot be saved.
    val confirmDelete = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showHistorySettings = remember { mutableStateOf(false) }
    val dismissTitleEdit = remember { mutableStateOf(0) }
    val selectionResetKey = remember { mutableStateOf(0) }
    // Shared with HistoryGestureConnection, which changes it while scrolling, and read by the
    // AnimatedVisibility of the controls.
    val historyControlsVisible = remember(calculation = HistoryControlsVisibleState)
    // Remembered once, so row identities outlive recompositions and refreshes of the records.
    val rowIdentity = remember { HistoryMotionIdentity() }
    // A new sort starts a new order; the kept order only steadies rows across refreshes.
    val listOrder = remember(sortOrder.value, sortAscending.value) { HistoryListOrder() }
    val historyScroll = rememberLazyGridState()
    // derivedStateOf only notifies when the result changes, so the keys below that read
    // processing.value do not re-run on unrelated ui updates.
    val processing = remember(ui) { derivedStateOf(HistoryProcessingProvider(ui)) }
    // Fixed at first composition; a change of the system zone while the tab is shown is not picked
    // up.
    val zone = remember { ZoneId.systemDefault() }
    val locale = LocalConfiguration.current.locales[0]
    val currentYear = LocalDate.now(zone).year
    // heatmapDay holds an epoch day: 0 is 1970-01-01 and 1 is 1970-01-02.
    val selectedDay = heatmapDay.value?.let { HistorySection.Day(LocalDate.ofEpochDay(it)) }

    // Only roots from overviewRootRecords are listed; every record stays reachable by id through
    // lookupRecords.
    val visibleProjects = remember(records) { overviewRootRecords(records) }
    val lookupRecords = remember(records) { records.associateBy { it.id } }
    val motionRows = remember(pending, visibleProjects) { rowIdentity.rows(pending, visibleProjects) }
    // The same rules as the search and filters of HistoryScreenContent, plus the day picked on the
    // heatmap: a pending recording by the day it started, a record by its heatmap date.
    val visiblePending = remember(historyFilter.value, search.value, projectFilter.value, selectedDay, pending) {
        // A null project filter accepts any project; a pending item with startedAt of zero or less
        // never matches a picked day.
        pending.filter { record ->
            (projectFilter.value == null || record.recipe.project == projectFilter.value) &&
                historyFilter.value.accepts(record.category) &&
                record.matchesSearch(search.value) &&
                (selectedDay == null || record.startedAt > 0L &&
                    Instant.ofEpochMilli(record.startedAt).atZone(zone).toLocalDate() == selectedDay.date)
        }
    }
    val visibleRecords = remember(historyFilter.value, search.value, projectFilter.value, selectedDay, visibleProjects, lookupRecords) {
        // Category and day are checked on the root only, while project and the trimmed search pass
        // if the root or any overview member matches; member ids missing from lookupRecords are
        // skipped. A long recording whose root is in project A but a segment in B shows under a B
        // filter.
        visibleProjects.filter { record ->
            if (!historyFilter.value.accepts(record)) return@filter false
            if (selectedDay != null && record.heatmapDate(zone) != selectedDay.date) return@filter false
            (listOf(record) + record.recordingOverview?.entries.orEmpty().mapNotNull { lookupRecords[it.recordId] }).any { member ->
                (projectFilter.value == null || member.recipe.project == projectFilter.value) &&
                    member.matchesHistorySearch(search.value.trim())
            }
        }
    }
    // Filtering motionRows, not rebuilding them, keeps each row's identity; hash sets make each
    // membership test constant-time.
    val rows = remember(listOrder, visiblePending, visibleRecords, motionRows, sortOrder.value, sortAscending.value) {
        val pendingPaths = visiblePending.map { it.path }.toHashSet()
        val recordIds = visibleRecords.map { it.id }.toHashSet()
        val visibleRows = motionRows.filter { row ->
            val record = row.record
            // A row without a record is a pending row and is matched by its path.
            if (record == null) row.pending?.path in pendingPaths else record.id in recordIds
        }
        // Sorted first, then passed through listOrder, which is new whenever the sort or direction
        // changes.
        listOrder.rows(sortHistoryRows(visibleRows, sortOrder.value, sortAscending.value))
    }
    // The picked day goes to historyEntries along with the processing test, which decides how rows
    // group.
    val entries = remember(rows, sortOrder.value, zone, processing.value, selectedDay) {
        historyEntries(rows, sortOrder.value, zone, processing.value::includes, selectedDay)
    }
    // Built from all motion rows, so the untranscribed page ignores the list's filters, search and
    // day.
    val untranscribedRows = remember(motionRows, processing.value) {
        motionRows.filter { it.isUntranscribed(processing.value::includes) }
    }
    val cardDates = remember(locale) { RecordingCardDateFormatter(locale) }
    // Rebuilt on each composition; a null session tells the row content the user is signed out.
    val rowContent = HistoryRowContent(
        lookupRecords,
        ui,
        model,
        AccountSession.read(context) == null,
        onTranscribeVisible,
        cardDates,
        useSubtitle,
        onReviewRecord,
        confirmDelete,
    )
    val renderRow: @Composable (HistoryMotionRow, Boolean) -> Unit = { row, grid -> rowContent(row, grid) }

    LaunchedEffect(manageProjects.value) { onManagingProjectsChange(manageProjects.value) }
    // A day handed over from outside is taken in once, as if it had been picked on the heatmap.
    LaunchedEffect(heatmapScrollIndex) {
        // The day is consumed once: stored as the picked day, flagged for a jump, then reported
        // used so it is not taken again.
        heatmapScrollIndex?.let { day ->
            heatmapDay.value = day
            jumpToHeatmapDay.value = true
            onHeatmapScrollIndexUsed()
        }
    }
    // The settings action of the search field opens the list settings page.
    LaunchedEffect(showHistorySettings.value) {
        if (showHistorySettings.value) {
            // Reset before opening, so the next request changes the key again and re-runs the
            // effect.
            showHistorySettings.value = false
            onOpenSettings()
        }
    }
    // Re-runs on each change of the request, rows or entries, so historyAudioFocus always works on
    // the current list; it gets the filter, search, day and scroll states with the handled
    // callback.
    LaunchedEffect(focusAudioRequestId, rows, entries) {
        historyAudioFocus(
            focusAudioRequestId,
            rows,
            entries,
            historyScroll,
            onFocusAudioHandled,
            search,
            historyFilter,
            projectFilter,
            heatmapDay,
            jumpToHeatmapDay,
            processing,
        )
    }
    // Composed only while a day is picked; clearing the day removes the effect and cancels its
    // coroutine.
    if (selectedDay != null) {
        LaunchedEffect(entries, selectedDay, jumpToHeatmapDay.value) {
            historyJumpToDay(entries, historyScroll, jumpToHeatmapDay, selectedDay)
        }
    }

    // The confirm button and the two dismiss paths get separate handlers built on the same state.
    confirmDelete.value?.let {
        RecorderAlertDialog(
            onDismissRequest = HistoryScreen27Confirm(confirmDelete),
            confirmButton = {
                RecorderTextButton(onClick = HistoryScreen26Confirm(confirmDelete)) { Text(stringResource(R.string.recording_delete)) }
            },
            title = { Text(stringResource(R.string.recording_delete)) },
            text = { Text(stringResource(R.string.trash_hint)) },
            dismissButton = {
                RecorderTextButton(onClick = HistoryScreen27Confirm(confirmDelete)) { Text(stringResource(R.string.cancel)) }
            },
            confirmRole = RecorderActionRole.DANGER,
        )
    }

    // The minutes editor of a record covers the whole tab while it is open.
    val editing = editingRecord.value?.let { id -> records.firstOrNull { it.id == id } }
    // The edited id is looked up among all records; if that record is gone, editing is null and
    // the editor is not shown, though the saved id stays.
    if (editing != null) {
        BackHandler { editingRecord.value = null }
        // Returning here skips the rest of the tab, including its dialogs' back handling below.
        MeetingEditor(editing, model.historyRepository, { editingRecord.value = null }, model.voiceprints)
        return
    }
    if (manageProjects.value) {
        BackHandler { manageProjects.value = false }
        NotebookToolsScreen(model, { manageProjects.value = false }, manageProjects = true, onOpenRecord = onReviewRecord)
        return
    }
    // Each change updates state and writes the preference; sort and direction go in one edit so
    // they are stored together.
    if (historySettings) {
        HistorySettingsScreen(
            order = sortOrder.value,
            ascending = sortAscending.value,
            display = display.value,
            useSubtitle = useSubtitle.value,
            onBack = onCloseReview,
            onDisplayChanged = { value ->
                display.value = value
                viewPreferences.edit().putString("display", value.name).apply()
            },
            onTitleChanged = { value ->
                RecordTitlePreference.save(context, value)
                useSubtitle.value = value
            },
            onSortChanged = { order, ascending ->
                sortOrder.value = order
                sortAscending.value = ascending
                viewPreferences.edit().putString("sort", order.name).putBoolean("ascending", ascending).apply()
            },
        )
        return
    }
    if (historyUntranscribed) {
        // HistoryUntranscribedContent returns a composable, invoked at once with the trailing
        // parentheses.
        HistoryUntranscribedContent(untranscribedRows, onCloseReview, renderRow)()
        return
    }
    // Prefixed routes open the pages of a long recording, its parameters or a pending recording.
    // A route whose record or recording is not there (yet) shows the list.
    val route = recordId.orEmpty()
    // "overview:abc" looks up record "abc"; an id not found falls through to the next route.
    val overviewParent = route.takeIf { it.startsWith("overview:") }
        ?.let { id -> records.firstOrNull { it.id == id.removePrefix("overview:") } }
    if (overviewParent != null) {
        RecordingOverviewScreen(overviewParent, records, model.historyRepository, onReviewRecord, onCloseReview)
        return
    }
    val parametersRecord = route.takeIf { it.startsWith("parameters:") }
        ?.let { id -> records.firstOrNull { it.id == id.removePrefix("parameters:") } }
    if (parametersRecord != null) {
        RecordingParametersScreen(parametersRecord, records, onCloseReview)
        return
    }
    // Pending recordings are matched by file path, not id.
    val pendingItem = route.takeIf { it.startsWith("pending-audio:") }
        ?.let { id -> pending.firstOrNull { it.path == id.removePrefix("pending-audio:") } }
    if (pendingItem != null) {
        PendingRecordingDetail(
            pendingItem,
            ui.value,
            model,
            onCloseReview,
            onRenamed = { path ->
                onCloseReview()
                onReviewRecord("pending-audio:$path")
            },
            onLoginRequired = onLoginRequired,
        )
        return
    }
    // Null for no route or an id not in lookupRecords, including prefixed routes that found
    // nothing above, so the list is shown.
    val selected = recordId?.let { id -> lookupRecords[id] }
    AnimatedContent(
        targetState = selected,
        transitionSpec = HistoryScreenTransition,
        contentKey = HistoryScreenRecordId,
        label = "historyRecord",
    ) { record ->
        if (record != null) {
            HistoryRecordContent(
                excerpt,
                records,
                pending,
                listOrder,
                focusAudioRequestId.orEmpty(),
                model,
                dismissTitleEdit,
                selectionResetKey,
                onCloseReview,
                onReviewRecord,
                ui,
                { id ->
                    editingRecord.value = id
                    // The edit callback both opens the minutes editor here and reports the id to
                    // the caller.
                    onDuplicateTarget(id)
                },
                rowIdentity,
                historyFilter,
                search,
                projectFilter,
                sortOrder,
                sortAscending,
                historyScroll,
                onFocusAudioHandled,
                onImportAudio,
                context,
                manageProjects,
                display,
                useSubtitle,
                confirmDelete,
                showHistorySettings,
                reviewTranscriptSourceField,
                reviewTranscriptSourceStart,
            )(this, record)
        } else {
            // Read each composition, so the gesture connection and controls follow the keyboard.
            val keyboardVisible = WindowInsets.isImeVisible
            // Rebuilt when keyboard visibility changes, since the connection is made with that
            // value.
            val historyGesture = remember(keyboardVisible, historyControlsVisible) {
                HistoryGestureConnection(keyboardVisible, historyControlsVisible)
            }
            // The calendar is not offered on an embedded list.
            val pullEnabled = !embedded
            // With pulling disabled the connection gets false and never opens the calendar.
            val heatmapPull = remember(heatmapTransition, pullEnabled) { heatmapTransition.pullDownConnection(pullEnabled) {} }
            HistoryHeatmapTransitionHost(
                state = heatmapTransition,
                recordsContent = {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .background(RecorderPale)
                            .imePadding()
                            .padding(horizontal = 18.dp),
                    ) {
                        // The open-calendar action is null on an embedded list; the flag tells the
                        // content that a picked day has no rows.
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .nestedScroll(heatmapPull),
                            content = historyScreenPullContent(
                                records,
                                pending,
                                selectedDay,
                                if (pullEnabled) {
                                    { heatmapTransition.syncExternalTarget(showHeatmap = true, enabled = true) }
                                } else null,
                                historyGesture,
                                historyScroll,
                                context,
                                model,
                                display,
                                visiblePending,
                                visibleRecords,
                                entries,
                                onOpenUntranscribed,
                                selectedDay != null && rows.isEmpty(),
                                zone,
                                currentYear,
                                locale,
                                renderRow,
                            ),
                        )
                        // The controls stay while the keyboard is up, so the search field is not
                        // hidden while typing.
                        AnimatedVisibility(historyControlsVisible.value || keyboardVisible) {
                            HistoryScreenAnimatedContent(
                                records,
                                pending,
                                historyFilter.value,
                                heatmapDay,
                                jumpToHeatmapDay,
                                search,
                                historyFilter,
                                projectFilter,
                                search.value,
                                onOpenSettings,
                                onImportAudio,
                                projectFilter.value,
                                NotebookPreferences(context).projects() +
                                    records.map { it.recipe.project } +
                                    pending.map { it.recipe.project },
                                manageProjects,
                                onImportLinks,
                            )(this)
                        }
                    }
                },
                heatmapContent = {
                    // Picking a day limits the list to it and closes the calendar; any new
                    // filtering drops the day again.
                    HistoryHeatmapScreen(
                        records = records,
                        onBack = { heatmapTransition.syncExternalTarget(showHeatmap = false, enabled = true) },
                        onOpenDay = { date ->
                            heatmapDay.value = date.toEpochDay()
                            jumpToHeatmapDay.value = true
                            heatmapTransition.syncExternalTarget(showHeatmap = false, enabled = true)
                        },
                        transition = heatmapTransition,
                    )
                },
            )
            // Back closes the calendar only while its opening is committed; otherwise other
            // handlers take back.
            BackHandler(heatmapTransition.committedOpen) {
                heatmapTransition.syncExternalTarget(showHeatmap = false, enabled = true)
            }
        }
    }
}

/**
 * Setters the record screen hands to its speaker callbacks: one names the speaker being edited,
 * the other switches the speaker highlight.
 */
internal object HistoryScreenLambdas {
    /**
     * The T : String? bound accepts both nullable and non-null string states.
     */
    fun <T : String?> invokeLambda2(editingSpeaker: MutableState<T>, speaker: T) {
        editingSpeaker.value = speaker
    }

    /**
     * Switches the speaker highlight on or off.
     */
    fun invokeLambda22(highlightSpeakers: MutableState<Boolean>, value: Boolean) {
        highlightSpeakers.value = value
    }
}
