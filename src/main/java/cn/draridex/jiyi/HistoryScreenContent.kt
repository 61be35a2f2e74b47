/*
 * Renders the recording history screen in one of two modes: the detail reading view of a selected
 * record, or the filterable list of pending and finished recordings. In detail mode the record's
 * result is turned into reading rows, split into keyword rows and detail rows, grouped into
 * sections and shown in a lazy column with a sliding section navigator, and the function returns
 * early. In list mode, root records and pending records are filtered by category, project and
 * search text, then sorted and ordered into motion rows for a lazy grid. The grid sits above the
 * category filter bar and the search field, and all filter and display state comes from the
 * caller's mutable states.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

@Composable
internal fun HistoryScreenContent(
  selected: HistoryRecord?,
  sourceExcerpt: String,
  records: List<HistoryRecord>,
  pending: List<PendingRecord>,
  listOrder: HistoryListOrder,
  focusAudioPath: String?,
  model: RecorderViewModel,
  dismissTitleEdit: MutableState<Int>,
  selectionResetKey: MutableState<Int>,
  onBack: () -> Unit,
  onOpenRecord: (String) -> Unit,
  ui: State<RecorderUiState>,
  onReview: (String) -> Unit,
  rowIdentity: HistoryMotionIdentity,
  historyFilter: MutableState<HistoryFilter>,
  search: MutableState<String>,
  projectFilter: MutableState<String?>,
  sortOrder: MutableState<HistorySort>,
  sortAscending: MutableState<Boolean>,
  historyScroll: LazyGridState,
  onAudioFocused: () -> Unit,
  onChooseAudio: () -> Unit,
  historyContext: Context,
  manageProjects: MutableState<Boolean>,
  display: MutableState<HistoryDisplay>,
  useSubtitle: MutableState<Boolean>,
  confirmDelete: MutableState<(() -> Unit)?>,
  showHistorySettings: MutableState<Boolean>,
  sourceField: String,
  sourceStart: Int,
  ) {
  // Detail mode builds only the reading view and returns, so none of the list filtering below runs
  // while a record is open.
  if (selected != null) {
    val recordKey = selected.id
    // Keyed on the record id, so opening another record drops any speaker edit left open on the
    // previous one.
    val editingSpeaker = remember(recordKey) { mutableStateOf<String?>(null) }
    // The speaker edit shows while a speaker is set; its close callback clears the state, which
    // removes it.
    editingSpeaker.value?.let {
      RecordSpeakerEdit(selected, it, model.voiceprints) { editingSpeaker.value = null }
    }
    val resultScroll = rememberLazyListState()
    // Starts as an empty list and is refilled by resultRows whenever selected.result changes, so
    // the first frames of a newly opened record have no rows.
    val resultItems by produceState(emptyList<ResultReadingRow>(), selected.result) {
      resultRows(selected)
    }
    // Rows are split by key prefix: a row keyed "keywords:…" goes to audioRows, and every other
    // row goes to detailRows.
    val audioRows = remember(resultItems) { resultItems.filter { it.key.startsWith("keywords:") } }
    val detailRows = remember(resultItems) { resultItems.filter { !it.key.startsWith("keywords:") } }
    // Picks the header of the first non-empty action group, for example "tasks:header" when there
    // are no decisions but at least one task, and "actions:header" when both are empty.
    val firstActionKey = when {
      selected.result.decisions.isNotEmpty() -> "decisions:header"
      selected.result.tasks.isNotEmpty() -> "tasks:header"
      else -> "actions:header"
    }
    // Resolves the source excerpt and field to a location in the result, recomputed only when the
    // result or one of the three source arguments changes.
    val focusedSpeaker = remember(selected.result, sourceExcerpt, sourceField, sourceStart) {
      locateSource(selected.result, sourceExcerpt, sourceField, sourceStart)
    }
    // Saveable, so it survives configuration changes, but it is keyed on the id and starts as
    // false for each newly opened record.
    val highlightSpeakers = rememberSaveable(selected.id) { mutableStateOf(false) }
    // Relaunches when the located source or either row list changes, so the scroll is retried once
    // produceState delivers the real rows after the empty initial list.
    LaunchedEffect(focusedSpeaker, detailRows, audioRows) {
      scrollToLocation(focusedSpeaker, audioRows, resultScroll, detailRows)
    }
    // The sections for the navigator depend on the detail rows and on whether any keyword rows
    // exist.
    val resultSections = remember(detailRows, audioRows) {
      recordSections(detailRows, audioRows.isNotEmpty())
    }
    val coroutine = rememberCoroutineScope()
    // The section job, the active section and the visible count are all keyed on the record id, so
    // navigation state starts fresh for each record.
    val sectionJob = remember(selected.id) { mutableStateOf<Job?>(null) }
    val activeSection = remember(selected.id) { mutableStateOf<String?>(null) }
    val visibleSectionCount = remember(selected.id) { mutableStateOf(0) }
    val visibilityManager = rememberRecordSectionVisibility(selected.id)
    // Gestures are observed on the outer Box, which covers both the list and the navigator, so the
    // visibility manager sees input anywhere on the screen.
    Box(
        Modifier
          .fillMaxSize()
          .observeRecordSectionGestures(visibilityManager),
        contentAlignment = Alignment.TopStart,
    ) {
      // The larger bottom padding lets the last rows scroll above the navigator, which overlays
      // the bottom edge of this same Box. The pointerInput is keyed on the id, so tap detection
      // restarts for each record.
      LazyColumn(
          Modifier
            .recordBounds(selected.id, "container")
            .fillMaxSize()
            .background(RecorderPale)
            .pointerInput(selected.id) { detectDismissTaps(dismissTitleEdit, selectionResetKey) },
          resultScroll,
          contentPadding = PaddingValues(18.dp, 18.dp, 18.dp, 74.dp),
      ) {
        // HistoryLazyListContent returns content that is then applied to this LazyListScope
        // receiver.
        HistoryLazyListContent(
            onBack,
            selected,
            records,
            model,
            ui,
            onOpenRecord,
            dismissTitleEdit,
            editingSpeaker,
            onReview,
            detailRows,
            audioRows,
            focusedSpeaker,
            visibilityManager,
            selectionResetKey,
            highlightSpeakers,
            firstActionKey,
        )(this)
      }
      // The navigator slides by its own full height: in over 180 ms and out over 160 ms.
      AnimatedVisibility(
          visible = visibilityManager.visible,
          modifier = Modifier.align(Alignment.BottomCenter),
          enter = slideInVertically(tween(180)) { it },
          exit = slideOutVertically(tween(160)) { it },
      ) {
        RecordSectionNavigationContent(
            resultSections,
            resultScroll,
            visibilityManager,
            activeSection,
            coroutine,
            dismissTitleEdit,
            selectionResetKey,
            visibleSectionCount,
            sectionJob,
        )(this)
      }
    }
    return
  }
  // Only overview root records are listed, while the lookup map covers every record so that
  // overview entries can be resolved to their members.
  val visibleProjects = remember(records) { overviewRootRecords(records) }
  val lookupRecords = remember(records) { records.associateBy { it.id } }
  val motionRows = remember(pending, visibleProjects) { rowIdentity.rows(pending, visibleProjects) }
  // A pending record is dropped when a project is chosen and it belongs to another one. Otherwise
  // it must pass both the category filter and its own search match.
  val filteredPending = remember(historyFilter.value, search.value, projectFilter.value, pending) {
    pending.filter { record ->
      if (projectFilter.value != null && record.recipe.project != projectFilter.value) return@filter false
      historyFilter.value.accepts(record.category) &&
        record.matchesSearch(search.value)
    }
  }
  // The category filter applies to the root record alone. Overview entries whose ids are not in
  // the lookup are skipped. A blank search matches everything; otherwise the trimmed text is
  // matched without regard to case, so " plan " matches a summary containing "Planning".
  val filtered = remember(historyFilter.value, search.value, projectFilter.value, visibleProjects, lookupRecords) {
    visibleProjects.filter { record ->
      if (!historyFilter.value.accepts(record)) return@filter false
      // A root record stays when it or any record of its overview passes the project and search filters.
      val group = listOf(record) +
        record.recordingOverview?.entries.orEmpty().mapNotNull { lookupRecords[it.recordId] }
      group.any { member ->
        (projectFilter.value == null || member.recipe.project == projectFilter.value) &&
          (search.value.isBlank() ||
            (listOf(
                member.recordingOverview?.title ?: "",
                member.name,
                member.topicSubtitle(),
                member.result.transcript,
                member.result.summary,
                member.result.insightText(),
            ) + member.result.keyPoints + member.result.actionItems)
              .any { it.contains(search.value.trim(), ignoreCase = true) })
      }
    }
  }
  val displayed = remember(
      listOrder,
      filteredPending,
      motionRows,
      filtered,
      sortOrder.value,
      sortAscending.value,
  ) {
    // Hash sets make the membership test per motion row constant-time.
    val visiblePending = filteredPending.map { it.path }.toHashSet()
    val visibleRecords = filtered.map { it.id }.toHashSet()
    val visibleRows = motionRows.filter { row ->
      val record = row.record
      // A row with no record is kept only if its pending path survived filtering, and a row with
      // neither a record nor a pending item is dropped.
      if (record == null) row.pending?.path in visiblePending else record.id in visibleRecords
    }
    // Rows are sorted by the chosen field and direction first, then listOrder arranges the sorted
    // rows.
    listOrder.rows(sortHistoryRows(visibleRows, sortOrder.value, sortAscending.value))
  }
  // Reruns whenever the audio path to focus, the displayed rows, the search text or the category
  // filter change.
  LaunchedEffect(focusAudioPath, displayed, search.value, historyFilter.value) {
    focusHistoryAudio(
        focusAudioPath,
        displayed,
        historyScroll,
        onAudioFocused,
        search,
        historyFilter,
        projectFilter,
    )
  }
  Column(
      Modifier
        .fillMaxSize()
        .background(RecorderPale)
        .imePadding()
        .padding(18.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    // The weight gives the list all the height left after the filter bar and the search field.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      // The empty state with the sample import appears only when there are neither finished nor
      // pending records. If filters alone empty the list, historyRows shows its own note instead.
      if (records.isEmpty() && pending.isEmpty()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text(stringResource(R.string.empty_history), color = RecorderMuted)
          RecorderTextButton(onClick = model.addSampleRecording(historyContext)) {
            Text(stringResource(R.string.import_sample))
          }
        }
      } else {
        LazyVerticalGrid(
            columns = if (display.value == HistoryDisplay.GRID) {
              GridCells.Adaptive(156.dp)
            } else {
              GridCells.Fixed(1)
            },
            modifier = Modifier.fillMaxSize(),
            state = historyScroll,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          historyRows(
              filteredPending,
              filtered,
              displayed,
              model,
              ui,
              useSubtitle,
              display,
              lookupRecords,
              onOpenRecord,
              records,
              confirmDelete,
          )
        }
      }
    }
    // The category filter bar is hidden while the history is completely empty.
    if (records.isNotEmpty() || pending.isNotEmpty()) {
      HistoryFilterBar(historyFilter.value) { historyFilter.value = it }
    }
    RecordingSearchField(
        value = search.value,
        onValueChange = { search.value = it },
        onSettings = { showHistorySettings.value = true },
        onImport = onChooseAudio,
        project = projectFilter.value,
        projects = NotebookPreferences(historyContext).projects() +
          records.map { it.recipe.project } +
          pending.map { it.recipe.project },
        onProjectSelected = { projectFilter.value = it },
        onManageProjects = { manageProjects.value = true },
    )
  }
}

/**
 * The rows of the history list: a full-width note when the filters leave nothing to show, then
 * one card per displayed row, keyed by its stable row key. Opening goes through the record's
 * overview route, and deleting parks the removal in confirmDelete until it is confirmed.
 */
private fun LazyGridScope.historyRows(
    visiblePending: List<PendingRecord>,
    visibleRecords: List<HistoryRecord>,
    rows: List<HistoryMotionRow>,
    model: RecorderViewModel,
    ui: State<RecorderUiState>,
    useSubtitle: MutableState<Boolean>,
    display: MutableState<HistoryDisplay>,
    recordsById: Map<String, HistoryRecord>,
    onOpenRecord: (String) -> Unit,
    records: List<HistoryRecord>,
    confirmDelete: MutableState<(() -> Unit)?>,
) {
  // Checks the filtered lists, so this note appears when records exist but none pass the current
  // filters.
  if (visiblePending.isEmpty() && visibleRecords.isEmpty()) {
    item(span = HistoryGridSpan, content = HistoryEmptyListContent)
  }
  items(rows.size, key = historyRowKey(rows)) { index ->
    val row = rows[index]
    HistoryMotionRow(
        row = row,
        ui = ui,
        model = model,
        modifier = Modifier,
        useSubtitle = useSubtitle.value,
        onOpenRecord = openRecordRoute(onOpenRecord, records),
        onDelete = ConfirmDeleteHandler(confirmDelete),
        guest = AccountSession.read(LocalContext.current) == null,
        overviewTitles = row.record?.takeIf(::isLongRecordingCard)?.let { overviewPreviewTitles(it, recordsById) }.orEmpty(),
        grid = display.value == HistoryDisplay.GRID,
    )
  }
}
