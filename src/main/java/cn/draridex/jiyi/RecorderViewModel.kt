/*
 * Keeps the recorder screen's state: the queue of recordings waiting for transcription, the saved
 * history, note scope, chat sessions with their file attachments, exports and error banners, each
 * shown through a StateFlow. Queue items are always re-read from PendingRecordStore by path before
 * a change, so the UI's copy is never written back stale. Every queue change ends in
 * refreshPending or refreshQueue, which rebuild the combined history list and may start
 * ProcessingService. Chat work is serialized by the chatBusy flag, which blocks session switching,
 * edits and new requests while a request or file read runs.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Works on the main thread: the plain Boolean guards and attachmentDrafts have no locking, and the
 * only coroutine mutex is the one that serializes attachment batches.
 */
@Suppress("DEPRECATION") class RecorderViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = RecorderApi(application)
    internal val pendingStore = PendingRecordStore(application)
    internal val mutablePending get() = _pending
    private val _pending = MutableStateFlow(pendingStore.load())
    @Suppress("unused") val pending: StateFlow<List<PendingRecord>> = _pending.asStateFlow()
    internal val longRetryConfirmation = MutableStateFlow<PendingRecord?>(null)
    val historyRepository = HistoryRepository(application)
    internal val voiceprints = VoiceprintController(application, historyRepository, viewModelScope)
    internal val minutesTranslations = MinutesTranslationJobs(application, historyRepository, viewModelScope)
    internal var chatRepository = ChatSessionRepository(application)
    internal val mutableUiState get() = _uiState
    private val _uiState = MutableStateFlow(RecorderUiState(stage = text(R.string.ready)))
    @Suppress("unused") val uiState: StateFlow<RecorderUiState> = _uiState.asStateFlow()
    @Suppress("unused") val history = historyRepository.records
    internal val mutableHistoryList get() = _historyList
    private val _historyList = MutableStateFlow(HistoryListState(_pending.value, history.value))
    @Suppress("unused") internal val historyList: StateFlow<HistoryListState> = _historyList.asStateFlow()
    internal var refreshingHistoryList = false
    /**
     * The current question scope; the scopedRecords, submitChat and replaceNotebookProject methods
     * read it and replaceNotebookProject rewrites it.
     */
    @Suppress("unused") val noteScope = MutableStateFlow(NoteScope())
    fun scopedRecords(): List<HistoryRecord> = noteScope.value.questionRecords(history.value)

    /**
     * Renames a notebook project or, when replacement is empty, removes it. It runs under
     * historyStorageWriteLock, so it cannot overlap other writers that take that lock. The history
     * and pending stores must both belong to the signed-in user, or check throws
     * IllegalStateException.
     */
    @Throws(JSONException::class) internal fun replaceNotebookProject(project: String, replacement: String): Unit = synchronized(historyStorageWriteLock) {
        val application = getApplication<Application>()
        val owner = AccountSession.read(application)?.optJSONObject("user")?.optString("id").orEmpty()
        check(historyRepository.accountOwner == owner && pendingStore.accountOwner == owner)
        val preferences = NotebookPreferences(application)
        historyRepository.refresh()
        val oldScope = noteScope.value
        // Only when the scoped project itself is being removed are the ids it currently selects
        // captured, so the scope can keep showing those same records by id after the project name
        // is gone.
        val movedIds = if (oldScope.project == project && replacement.isEmpty()) oldScope.questionRecords(history.value).map { it.id }.toSet() else null
        if (replacement.isNotEmpty()) {
            require(validProjectName(replacement))
            // A new name must not match any known project: saved preferences, every history record
            // (not only visible ones) and the pending queue, read through load(true).
            val projects = preferences.projects() + historyRepository.allRecords().map { it.recipe.project } +
                pendingStore.load(true).map { it.recipe.project }
            require(!projects.contains(replacement)) { text(R.string.audit_project_name_conflict) }
        }
        // Built before any write. If one of the three replaceProject calls fails, its rollback()
        // is called, so a half-applied rename does not remain across the stores.
        val rollback = BackupRestoreTransaction(application, listOf(
            "recorder-history", "recorder-pending", "notebook-workflow"
        ))
        try {
            preferences.replaceProject(project, replacement)
            historyRepository.replaceProject(project, replacement)
            pendingStore.replaceProject(project, replacement)
        } catch (e: Exception) {
            // A rollback failure is attached to the original exception rather than replacing it,
            // so the caller sees the first cause.
            try { rollback.rollback() } catch (rollbackFailure: Exception) { e.addSuppressed(rollbackFailure) }
            refreshPending()
            throw e
        }
        // A scope pointing at the old project follows the rename, or becomes null when the project
        // is removed. The ids captured above replace the scope's ids only in the removal case.
        if (oldScope.project == project) noteScope.value = oldScope.copy(
            project = replacement.ifEmpty { null },
            ids = movedIds ?: oldScope.ids
        )
    }
    fun configurePending(item: PendingRecord, recipe: RecordingRecipe) {
        val current = pendingStore.load().firstOrNull { it.path == item.path } ?: return
        // Settings can change only while no server job exists and the item is not being processed.
        // The category is taken from the chosen template so that the two stay consistent.
        if (current.jobId.isBlank() && !isBeingProcessed(current)) pendingStore.update(current.copy(
            category = SummaryTemplate.parse(recipe.templateId).category, preserveCategory = true, recipe = recipe
        ))
    }
    internal var regenerating = false
    private var serviceCheckRunning = false
    fun regenerate(record: HistoryRecord, recipe: RecordingRecipe) {
        // Ignored while any processing is shown or another regeneration runs, so only one
        // regenerate request is in flight.
        if (uiState.value.isProcessing || regenerating) return
        regenerating = true
        _uiState.value = _uiState.value.copy(isProcessing = true)
        viewModelScope.launch {
            try {
                val language = AppLanguage.resultLanguage(getApplication())
                val result = api.regenerate(record, recipe, language)
                historyRepository.saveGenerated(record, result, recipe, language)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                showError(error, R.string.error_processing)
            } finally {
                regenerating = false
                // Falls back to the background ProcessingState flag instead of false, so a running
                // queue job keeps its busy indicator after the regeneration ends.
                _uiState.value = _uiState.value.copy(isProcessing = ProcessingState.state.value.isProcessing)
            }
        }
    }
    private val _chatSessions = MutableStateFlow(chatRepository.sessions)
    val chatSessions: StateFlow<List<ChatSession>> = _chatSessions.asStateFlow()
    private val _activeChatSession = MutableStateFlow(chatRepository.activeId)
    @Suppress("unused") val activeChatSession: StateFlow<String> = _activeChatSession.asStateFlow()
    private val _messages = MutableStateFlow(chatRepository.active().messages)
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    private val _chatBusy = MutableStateFlow(false)
    val chatBusy: StateFlow<Boolean> = _chatBusy.asStateFlow()
    internal val mutableChatBusy get() = _chatBusy
    /**
     * The running chat request or retry, which stopChatGeneration cancels.
     */
    private var chatJob: Job? = null
    private val _qaProgress = MutableStateFlow(NoteQaProgress(R.string.searching_notes))
    @Suppress("unused") internal val qaProgress: StateFlow<NoteQaProgress> = _qaProgress.asStateFlow()
    internal val mutableQaProgress get() = _qaProgress
    private val _exportedFile = MutableStateFlow<File?>(null)
    @Suppress("unused") val exportedFile: StateFlow<File?> = _exportedFile.asStateFlow()
    /**
     * Queue writes from other components, such as the processing service, reach the UI through
     * this listener; only the "items" key triggers a reload.
     */
    private val pendingListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "items") refreshPending()
    }

    init {
        // Registered before anything else runs, so no queue write made during start-up is missed.
        pendingStore.observe(pendingListener)
        viewModelScope.launch(Dispatchers.IO) { runNoteIndexMaintenance(application) }
        viewModelScope.launch { history.collect(RecorderViewModelHistoryCollector(this@RecorderViewModel)) }
        // Names are made unique in history first, and then pending names are made unique against
        // the history names, so a queued item never shares a title with a saved record.
        historyRepository.ensureUniqueNames()
        pendingStore.ensureUniqueNames(historyRepository.records.value.map { it.name })
        RecordTitlePreference.applyUpgradeDefault(application)
        viewModelScope.launch { runSubtitleUpgradeMigration(application) }
        viewModelScope.launch { runPersonalityUpgradeMigration(application) }
        viewModelScope.launch {
            // Starts at -1 so the first processing state is always treated as new by
            // collectProcessing.
            val announced = Ref.LongRef().apply { element = -1L }
            ProcessingState.state.collect(RecorderUiStateCollector(this@RecorderViewModel, announced))
        }
        // Runs a health check and starts the queue worker immediately, so items left over from an
        // earlier session resume without any user action.
        checkService()
        refreshQueue()
        viewModelScope.launch { RecordingState.state.collect(RecordingSnapshotCollector(this@RecorderViewModel)) }
    }

    /**
     * The flag stays true while the history repository refreshes, which may emit into history and
     * trigger collectHistory. The finally block clears it even if loading fails. The combined list
     * is then published once, from the new pending and history values.
     */
    internal fun refreshPending() {
        refreshingHistoryList = true
        try {
            historyRepository.refresh()
            _pending.value = pendingStore.load()
        } finally {
            refreshingHistoryList = false
        }
        _historyList.value = HistoryListState(_pending.value, history.value)
    }

    override fun onCleared() {
        pendingStore.unobserve(pendingListener)
        super.onCleared()
    }

    fun decideTranscription(record: PendingRecord, confirmed: Boolean) {
        // Confirming needs a matching signed-in owner; declining does not.
        if (confirmed && !canTranscribe()) return
        val current = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        // A confirmation always clears a dismissed pin, while a decline keeps whatever was set.
        // For example, confirmed=false with a dismissed pin stays dismissed, and confirmed=true
        // resets it to false.
        pendingStore.update(current.copy(
            transcriptionConfirmed = confirmed,
            confirmationPending = false,
            transcriptionPinDismissed = !confirmed && current.transcriptionPinDismissed
        ))
        refreshQueue()
    }

    fun checkService() {
        // Skipped while a check is running. The finally block resets both the guard and the
        // checking flag even when health() throws.
        if (serviceCheckRunning) return
        serviceCheckRunning = true
        _uiState.value = _uiState.value.copy(serviceChecking = true)
        viewModelScope.launch {
            try {
                val healthy = api.health()
                _uiState.value = _uiState.value.copy(serviceReady = healthy)
            } finally {
                serviceCheckRunning = false
                _uiState.value = _uiState.value.copy(serviceChecking = false)
            }
        }
    }
    fun startRecording() {
        val intent = Intent(getApplication(), RecordingService::class.java).setAction("cn.draridex.jiyi.START_RECORDING")
        // Only the start action goes through startForegroundService; stop, pause and mark are sent
        // to the already running service with startService.
        ContextCompat.startForegroundService(getApplication(), intent)
    }
    /** Called by rememberRecordingStart once the permissions are granted and the guide is done. */
    fun requestRecording() = startRecording()
    fun stopRecording() {
        val intent = Intent(getApplication(), RecordingService::class.java).setAction("cn.draridex.jiyi.STOP_RECORDING")
        getApplication<Application>().startService(intent)
    }
    fun pauseRecording() = recordingAction("cn.draridex.jiyi.PAUSE_RECORDING")
    fun markRecording() = recordingAction("cn.draridex.jiyi.MARK_RECORDING")
    private fun recordingAction(action: String) {
        getApplication<Application>().startService(
            Intent(getApplication(), RecordingService::class.java).setAction(action)
        )
    }
    fun selectAudio(uri: Uri) {
        ProcessingService.start(getApplication(), uri)
    }
    fun renamePending(path: String, name: String): Boolean {
        // A missing item gives null, and null != false holds, so missing and busy items both
        // return false without renaming.
        if (pendingStore.load().firstOrNull { it.path == path }?.let(::isBeingProcessed) != false) return false
        return pendingStore.rename(path, name)
    }
    fun renamePendingSubtitle(path: String, subtitle: String): Boolean {
        val target = pendingStore.load().firstOrNull { it.path == path } ?: return false
        // The subtitle is normalized first; a result that is blank is rejected.
        val normalized = normalizeRecordingSubtitle(subtitle)
        if (normalized.isBlank()) return false
        // Content review runs only when the text actually changes, so saving an unchanged subtitle
        // never triggers it again.
        if (target.customSubtitle != normalized && !SavedContentReview.allow(getApplication(), normalized)) return false
        // Any exception from the store is turned into false.
        return runCatching { pendingStore.update(target.copy(customSubtitle = normalized)) }.isSuccess
    }
    @Suppress("unused") fun isMainTitleTaken(name: String, pendingPath: String? = null, recordId: String? = null): Boolean {
        // The item being renamed is left out, by path for queued items or by id for history, so
        // keeping its own current name does not count as taken.
        val names = _pending.value.filter { it.path != pendingPath }.map { it.name } + history.value.filter { it.id != recordId }.map { it.name }
        return recordingNameTaken(name, names)
    }
    fun retry(record: PendingRecord) = retry(record, allowUncertain = false)
    /**
     * The stored confirmation is cleared before the retry, so the dialog closes even if the retry
     * returns early.
     */
    internal fun confirmLongRetry() { val target = longRetryConfirmation.value ?: return; longRetryConfirmation.value = null; retry(target, allowUncertain = true) }
    private fun retry(record: PendingRecord, allowUncertain: Boolean) {
        // Checks run in order: owner, item still queued, no-speech result, already being
        // processed, media present, long-audio confirmation. Only when all pass is the item
        // re-queued.
        if (!canTranscribe()) return
        val current = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        if (current.hasNoSpeech) return
        // A confirmed item that is still being worked on is not re-queued; the service is asked to
        // retry that path at once.
        if (current.transcriptionConfirmed && isBeingProcessed(current)) {
            ProcessingService.retryNow(getApplication(), current.path)
            return
        }
        // Media counts as present if there is a remote URL, the local file exists, or every split
        // source part exists. An empty sourcePaths list does not count.
        val mediaAvailable = current.mediaUrl.isNotBlank() || File(current.path).isFile ||
            (current.sourcePaths.isNotEmpty() && current.sourcePaths.all { File(it).isFile })
        if (!mediaAvailable) {
            showError(text(R.string.error_original_audio_missing), 0)
            return
        }
        // For this error code the retry stops here and waits for confirmLongRetry, which calls
        // again with allowUncertain true.
        if (current.errorCode == "LONG_AUDIO_RETRY_REQUIRED" && !allowUncertain) {
            longRetryConfirmation.value = current
            return
        }
        // The retry gets a fresh attemptId and cleared error and interruption flags.
        // retryExistingJob is set only when a server job id exists, so the worker can resume that
        // job.
        pendingStore.update(
            current.copy(
                error = "",
                transcriptionConfirmed = true,
                confirmationPending = false,
                retryRequested = current.jobId.isNotBlank(),
                retryKey = UUID.randomUUID().toString(),
                transcriptionPinDismissed = false
            )
        )
        refreshQueue()
    }
    /**
     * Transcription needs a non-empty queue owner that equals the session's user id. With no
     * session, the null id never matches.
     */
    private fun canTranscribe() = pendingStore.accountOwner.isNotEmpty() &&
        AccountSession.read(getApplication())?.optJSONObject("user")?.optString("id") == pendingStore.accountOwner

    /**
     * Copies a recording from the guest queue into the signed-in user's queue and returns a route
     * string for the copy, or null on failure.
     */
    internal suspend fun copyGuestRecordingForTranscription(path: String): String? {
        if (!canTranscribe()) return null
        val application = getApplication<Application>()
        // The store for owner "" holds the guest recordings.
        val guestStore = PendingRecordStore(application, "")
        val guest = guestStore.load().firstOrNull { it.path == path } ?: return null
        val source = File(guest.path)
        // nameUUIDFromBytes gives the same name-based UUID for the same owner and backupId, so
        // copying one guest recording twice for the same account always targets the same
        // directory.
        val destinationId = UUID.nameUUIDFromBytes("${pendingStore.accountOwner}:${guest.backupId}".toByteArray())
        val directory = File(application.filesDir, "recordings/$destinationId")
        // A copy of this guest recording may already be queued or already in the history.
        fun existingDestination(): String? {
            // The recording is found either in this account's queue, by backupId, or in history,
            // by its audio sitting in the target directory. Both give a route.
            pendingStore.load().firstOrNull { it.backupId == guest.backupId }?.let { return "pending-audio:${it.path}" }
            return history.value.firstOrNull { File(it.audioPath).parentFile == directory }
                ?.let { recordingOverviewRoute(it.id, isLongRecordingForNavigation(it)) }
        }
        // Checked again after the copy (below), because the copy suspends and a parallel call may
        // have finished in the meantime.
        existingDestination()?.let { return it }
        val target = File(directory, source.name)
        // The copy goes to a uniquely named .part file and is renamed into place afterwards, so
        // the target name only appears once the file is complete. copyTo creates the missing
        // parent directory.
        val staging = File(directory, "${UUID.randomUUID()}.part")
        var renamed = false
        return try {
            withContext(Dispatchers.IO) { source.copyTo(staging, overwrite = true) }
            // The account may have changed during the IO copy; the check throws, which lands in
            // the failure branch.
            check(canTranscribe())
            existingDestination()?.let { return it }
            // renameTo returns false on failure; check turns that into an exception.
            check(staging.renameTo(target))
            renamed = true
            val merged = pendingStore.merge(
                listOf(
                    guest.copy(
                        path = target.absolutePath,
                        sourcePaths = emptyList(),
                        recipe = NotebookPreferences(application).recipe(),
                        retryRequested = false,
                        errorCode = "",
                        retryKey = "",
                        transcriptionPinDismissed = false
                    )
                )
            )
            "pending-audio:${merged.single().path}"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A target that was renamed into place but never merged into the queue is removed so
            // that it does not remain as an orphan.
            if (renamed) target.delete()
            showError(error, R.string.error_read_audio)
            null
        } finally {
            // Always runs. After a successful rename the staging name no longer exists, so this
            // only cleans up after failures.
            staging.delete()
        }
    }

    fun retryPreparation(record: PendingRecord) {
        val current = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        if (!current.hasNoSpeech && !isBeingProcessed(current)) {
            pendingStore.update(current.copy(error = ""))
            refreshQueue()
        }
    }
    internal suspend fun refreshLegacyProcessingFailure(record: PendingRecord) {
        // Applies only to failed jobs whose error has no code; records without a job, without an
        // error or that already have a code return at once.
        if (record.jobId.isBlank() || record.error.isBlank() || record.errorCode.isNotBlank()) return
        val application = getApplication<Application>()
        // The scoped store name is taken before the network call and compared afterwards, so a
        // result fetched for one account is never written while another is signed in.
        val owner = AccountSession.scopedName(application, "recorder-pending")
        // A failed job lookup leaves the record unchanged and returns quietly.
        val job = try {
            ProcessingGatewayFactory.create(application).job(record.jobId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        if (!job.hasNoSpeech || owner != AccountSession.scopedName(application, "recorder-pending")) return
        // The record is read again and updated only if its job, error and empty code still match,
        // so a newer retry or result is not overwritten.
        val latest = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        if (latest.jobId == record.jobId && latest.error == record.error && latest.errorCode.isBlank()) {
            pendingStore.updateProcessing(latest.copy(
                error = text(R.string.recording_uploaded_no_speech_status),
                retryRequested = false,
                errorCode = "ASR_NO_SPEECH"
            ))
            refreshPending()
        }
    }
    internal fun dismissTranscriptionPin(record: PendingRecord) {
        val current = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        // Whether the pin may be dismissed is decided by PendingRecord itself.
        if (!current.canDismissTranscriptionPin) return
        pendingStore.update(current.copy(transcriptionPinDismissed = true))
    }
    fun deletePending(record: PendingRecord) {
        val current = pendingStore.load().firstOrNull { it.path == record.path } ?: return
        // Items that are being processed cannot be deleted; the others are moved to the trash by
        // path.
        if (isBeingProcessed(current)) return
        pendingStore.trash(record.path)
        refreshPending()
    }
    /**
     * && binds tighter than ||: the record is busy if the local UI state says so, or if the global
     * ProcessingState says so while it belongs to this store's scope.
     */
    private fun isBeingProcessed(record: PendingRecord) =
        _uiState.value.isProcessing(record) || ProcessingState.owner == pendingStore.scopeName &&
            ProcessingState.state.value.isProcessing(record)
    fun reprocess(record: HistoryRecord) {
        if (!canTranscribe()) return
        val audio = File(record.audioPath)
        // A blank path or a missing file is rejected before queueing.
        if (record.audioPath.isBlank() || !audio.isFile) {
            showError(text(R.string.error_original_audio_missing), 0)
            return
        }
        // A file that is already in the queue is not added a second time.
        if (pendingStore.load().any { it.path == audio.absolutePath }) {
            showError(text(R.string.error_audio_already_queued), 0)
            return
        }
        // The history record's metadata is carried over, and the item is queued as already
        // confirmed, so it can start without asking.
        pendingStore.add(
            file = audio,
            name = record.name,
            marks = record.marks,
            startedAt = record.startedAt,
            durationMs = record.durationMs,
            category = record.category,
            transcriptionConfirmed = true,
            customSubtitle = record.customSubtitle ?: "",
            recipe = record.recipe,
            preserveCategory = true
        )
        refreshQueue()
    }
    internal fun refreshQueue() {
        refreshPending()
        // The worker starts only for an owner who may transcribe; for others the list still
        // refreshes.
        if (canTranscribe()) ProcessingService.start(getApplication())
    }
    /**
     * Only one export runs at a time. A blank job id shows an error, and the record, if found,
     * gives title, date, duration and template data for the export.
     */
    fun export(jobId: String = uiState.value.currentJobId, format: String, recordId: String? = null, exportStyle: String = "business", sections: ExportSections = ExportSections()) {
        if (jobId.isBlank()) {
            showError(text(R.string.error_missing_job), 0)
            return
        }
        if (uiState.value.isExporting) return
        _uiState.value = _uiState.value.copy(isExporting = true, error = "", exportingRecordId = recordId)
        viewModelScope.launch {
            try {
                val file = File(getApplication<Application>().cacheDir, "exports/${UUID.randomUUID()}")
                // When a recordId is given it decides which record is used; otherwise the first
                // record with the job id is taken.
                val record = history.value.firstOrNull { if (recordId != null) it.id == recordId else it.jobId == jobId }
                val title = record?.let { recordingListTitle(it.name, it.topicSubtitle(), RecordTitlePreference.useSubtitle(getApplication())) } ?: ""
                // A positive startedAt is preferred, then createdAt, and 0 when there is no
                // record.
                val capturedAt = record?.let { it.startedAt.takeIf { value -> value > 0 } ?: it.createdAt } ?: 0L
                // The first positive of the three durations is used. For example, 0, 0 and 5000
                // give 5000; when none is positive, or there is no record, the value is -1.
                val duration = record?.let { listOf(it.durationMs, it.audioDurationMs, it.result.sourceDurationMs).firstOrNull { value -> value > 0 } } ?: -1L
                // The output path in cache has no extension. The mind map depth is 3 when there is
                // no record. The file reaches the UI through exportedFile until consumeExport
                // clears it.
                _exportedFile.value = api.export(jobId, format, file, title, record?.result, AppLanguage.resultLanguage(getApplication()), record?.mindMapDepth
                    ?: 3, exportStyle, record?.recipe?.templateId ?: "", capturedAt, duration, sections = sections, completedTasks = record?.completedTasks ?: emptySet())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(error, R.string.error_export)
            } finally {
                _uiState.value = _uiState.value.copy(isExporting = false, exportingRecordId = null)
            }
        }
    }
    fun consumeExport() { _exportedFile.value = null }
    private val attachmentPreferences = application.getSharedPreferences(
        AccountSession.scopedName(application, "chat-drafts"), Context.MODE_PRIVATE)
    /**
     * Drafts are stored per chat id as one JSON object under "drafts", in the account-scoped
     * preferences. Entries whose original or extracted text file no longer exists are dropped when
     * loading. A parse failure stops loading, and the entries read so far are kept.
     */
    private val attachmentDrafts = mutableMapOf<String, List<ChatAttachment>>().also { drafts ->
        runCatching {
            val saved = JSONObject(attachmentPreferences.getString("drafts", "{}")!!)
            saved.keys().forEach { id ->
                drafts[id] = saved.optJSONArray(id).toObjectList { ChatAttachment.fromJson(it) }.filter { attachment ->
                    File(attachment.path).isFile && File(attachment.textPath).isFile
                }
            }
        }
    }
    /**
     * Lets only one batch of addChatAttachments run at a time.
     */
    private val attachmentMutex = Mutex()
    /**
     * The number of files per chat that are still waiting to be read, counted from the moment a
     * batch is requested.
     */
    private val queuedAttachments = mutableMapOf<String, Int>()
    private val _attachments = MutableStateFlow(attachmentDrafts[chatRepository.activeId].orEmpty())
    val attachments = _attachments.asStateFlow()
    private val _readingFiles = MutableStateFlow(false)
    val readingFiles = _readingFiles.asStateFlow()
    /**
     * The whole map is written again each time. commit() writes synchronously, and check throws if
     * the write fails.
     */
    private fun saveAttachmentDrafts() {
        val drafts = JSONObject()
        attachmentDrafts.forEach { entry -> drafts.put(entry.key, JSONArray().apply { entry.value.forEach { put(it.toJson()) } }) }
        check(attachmentPreferences.edit().putString("drafts", drafts.toString()).commit())
    }
    fun addChatAttachments(uris: List<Uri>) {
        // The count is raised before the coroutine starts, so the queued files show up at once
        // even while an earlier batch holds the mutex.
        if (uris.isEmpty()) return
        val targetId = chatRepository.activeId
        val uniqueUris = uris.distinct()
        queuedAttachments[targetId] = (queuedAttachments[targetId] ?: 0) + uniqueUris.size
        viewModelScope.launch {
        // Taken before the try; unlock in the outer finally releases it.
        attachmentMutex.lock()
        var pending = uniqueUris.size
        var showProgress = false
        try {
            // Waits for any chat request or other file read to end, polling every 50 ms, before
            // this batch takes the busy flag.
            while (chatBusy.value) delay(50)
            _chatBusy.value = true
            _readingFiles.value = true
            // Set only after taking the flags, so the finally block never clears busy flags that
            // belong to another operation.
            showProgress = true
            uniqueUris.forEach { uri ->
            try {
                val prepared = prepareChatAttachment(getApplication(), uri, api)
                // Unreadable files and files beyond 8 in the target chat's draft are skipped with
                // a message; the rest of the batch continues.
                if (!prepared.readable) { showError(text(R.string.pool_saved_unreadable)); return@forEach }
                if ((attachmentDrafts[targetId].orEmpty()).size >= 8) { TopToast.show(text(R.string.pool_saved_only)); return@forEach }
                attachmentDrafts[targetId] = attachmentDrafts[targetId].orEmpty() + prepared
                saveAttachmentDrafts()
                // The attachments were added to the chat that was active when the batch began; the
                // visible list changes only if that chat is still active.
                if (chatRepository.activeId == targetId) _attachments.value = attachmentDrafts[targetId].orEmpty()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(error, R.string.chat_file_unavailable)
            } finally {
                pending -= 1
                // Each file, whether it succeeded, was skipped or failed, lowers the queued count
                // by one and lowers pending too.
                queuedAttachments[targetId] = ((queuedAttachments[targetId] ?: 1) - 1).coerceAtLeast(0)
            }
            }
        } finally {
            // Removes the files that were never reached, for instance after cancellation. For
            // example, with 3 URIs cancelled after the first, pending is 2 and the count drops by
            // 2. It never goes below 0.
            queuedAttachments[targetId] = ((queuedAttachments[targetId] ?: pending) - pending).coerceAtLeast(0)
            if (showProgress) {
                _chatBusy.value = false
                _readingFiles.value = false
            }
            attachmentMutex.unlock()
        }
        }
    }

    fun removeChatAttachment(id: String) {
        // Editing is blocked while a request or a file read runs.
        if (chatBusy.value) return
        val remaining = attachments.value.filterNot { it.id == id }
        attachmentDrafts[chatRepository.activeId] = remaining
        saveAttachmentDrafts()
        _attachments.value = remaining
    }

    internal fun removePoolAttachmentFromDrafts(id: String) {
        // A pool file may sit in several chats' drafts; every draft that holds it is updated, not
        // only the active one.
        val affected = attachmentDrafts.filterValues { files -> files.any { it.id == id } }.keys
        if (affected.isEmpty()) return
        affected.forEach { draftId ->
            attachmentDrafts[draftId] = attachmentDrafts[draftId].orEmpty().filterNot { it.id == id }
        }
        _attachments.value = attachmentDrafts[chatRepository.activeId].orEmpty()
        saveAttachmentDrafts()
    }

    internal fun renamePoolAttachmentInDrafts(file: ChatAttachment) {
        val affected = attachmentDrafts.filterValues { files -> files.any { it.id == file.id } }.keys
        if (affected.isEmpty()) return
        affected.forEach { draftId ->
            attachmentDrafts[draftId] = attachmentDrafts[draftId].orEmpty().map {
                if (it.id == file.id) file else it
            }
        }
        _attachments.value = attachmentDrafts[chatRepository.activeId].orEmpty()
        saveAttachmentDrafts()
    }

    /**
     * Adds a saved pool file to the active chat's draft. A file already present is ignored; when 8
     * are present, an error is shown instead.
     */
    fun usePoolAttachment(file: ChatAttachment) {
        if (chatBusy.value) return
        val targetId = chatRepository.activeId
        if (attachments.value.any { it.id == file.id }) return
        if (attachments.value.size >= 8) {
            showError(text(R.string.chat_file_limit), 0)
            return
        }
        viewModelScope.launch {
            _chatBusy.value = true
            _readingFiles.value = true
            try {
                // Any exception while parsing the pool file skips the add and shows the
                // unreadable-file message.
                parsePoolAttachment(getApplication(), file, api)
                // distinctBy keeps the draft free of duplicates even if the same file was added
                // while this coroutine ran.
                attachmentDrafts[targetId] = (attachmentDrafts[targetId].orEmpty() + file).distinctBy { it.id }
                saveAttachmentDrafts()
                if (chatRepository.activeId == targetId) _attachments.value = attachmentDrafts[targetId].orEmpty()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(text(R.string.pool_saved_unreadable), 0)
            } finally {
                _chatBusy.value = false
                _readingFiles.value = false
            }
        }
    }

    /**
     * Copies every chat view from the repository so attachments, session list, active id and
     * messages stay consistent after any change.
     */
    internal fun refreshChats() {
        _attachments.value = attachmentDrafts[chatRepository.activeId].orEmpty()
        _chatSessions.value = chatRepository.sessions; _activeChatSession.value = chatRepository.activeId; _messages.value = chatRepository.active().messages
    }
    fun newChat() { if (chatBusy.value) return; chatRepository.create(); refreshChats() }
    fun selectChat(id: String) { if (chatBusy.value) return; chatRepository.select(id); refreshChats() }
    fun renameChat(id: String, title: String) { if (chatBusy.value) return; chatRepository.rename(id, title); refreshChats() }
    /**
     * Removing a chat also removes and saves its attachment draft, so no orphaned draft is kept.
     */
    fun deleteChat(id: String) { if (chatBusy.value) return; chatRepository.remove(id); attachmentDrafts.remove(id); saveAttachmentDrafts(); refreshChats() }
    fun archiveChat(id: String, archived: Boolean) { if (chatBusy.value) return; chatRepository.archive(id, archived); refreshChats() }
    fun reloadBackup() {
        refreshPending()
        // Creates a new repository, which loads the chat sessions that a restore replaced.
        chatRepository = ChatSessionRepository(getApplication())
        refreshChats()
    }
    @Suppress("unused") fun sendChat(question: String) = submitChat(question, null)
    @Suppress("unused") fun analyzeChatRecording(recordId: String) {
        // Deleted and example records cannot be analyzed; such an id shows the source-missing
        // error.
        val record = history.value.firstOrNull { it.id == recordId && it.deletedAt == 0L && !it.isExample }
        if (record == null) showError(text(R.string.source_missing), R.string.error_chat)
        else submitChat(text(R.string.qa_recording_analysis_question, record.name), record)
    }

    private fun submitChat(question: String, explicitRecord: HistoryRecord?) {
        // A recording analysis sends no draft attachments. A blank question that has attachments
        // uses the default file question.
        val attachments = if (explicitRecord == null) attachments.value else emptyList()
        val text = question
            .trim()
            .ifBlank { if (attachments.isNotEmpty()) text(R.string.chat_file_question) else "" }
        // Nothing is sent for empty text, while busy, or without a session token.
        if (text.isBlank() || chatBusy.value) return
        val token = AccountSession.read(getApplication())?.getString("token") ?: return
        // Blocked and failed messages are not sent as context.
        val previousMessages = messages.value.filter { !it.contentBlocked && !it.requestFailed }
        val targetId = chatRepository.activeId
        val scope = noteScope.value
        // The scope is captured now, so a change while the request runs does not alter its
        // records.
        val records = if (explicitRecord == null) scope.questionRecords(history.value) else listOf(explicitRecord)
        val message = ChatMessage(
            id = "user-${System.currentTimeMillis()}",
            role = "user",
            content = text,
            attachments = attachments,
            noteIds = records.map { it.id },
            analysisRecordId = explicitRecord?.id
        )
        // The question is saved and shown before the network call, so a failure can be marked on
        // that message. The draft is cleared only for ordinary questions.
        chatRepository.append(targetId, message, true)
        if (explicitRecord == null) { attachmentDrafts.remove(targetId); saveAttachmentDrafts() }
        refreshChats()
        _chatBusy.value = true
        chatJob = viewModelScope.launch {
            try {
                val language = AppLanguage.resultLanguage(getApplication())
                // True only for an ordinary question with the default NoteScope.
                val wholeNotebook = explicitRecord == null && scope == NoteScope()
                val reply = api.chat(text, records, previousMessages, language, attachments, message.id, message.analysisRecordId, wholeNotebook) {
                    _qaProgress.value = it
                }
                chatRepository.answerQuestion(targetId, message.id, reply)
                refreshChats()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The question stays in the chat and is marked as failed, which also keeps it out
                // of the context of later requests.
                chatRepository.requestFailure(targetId, message.id, true)
                refreshChats()
                // The token read before sending is passed on, so an error is shown only if the
                // same session is still signed in.
                showChatError(error, token)
            } finally {
                _chatBusy.value = false
            }
        }
    }

    fun retryChat(messageId: String) {
        if (chatBusy.value) return
        val token = AccountSession.read(getApplication())?.getString("token") ?: return
        val targetId = chatRepository.active()
        // An unknown message id does nothing.
        val target = targetId.messages.indexOfFirst { it.id == messageId }.takeIf { it >= 0 } ?: return
        val targetIsQuestion = targetId.messages[target].role == "user"
        // For an answer, the nearest earlier user message is retried. For example, with a user
        // message at 0 and an answer at 1, retrying 1 uses 0. With no earlier question, or a
        // blocked one, nothing happens.
        val retryIndex = (if (targetIsQuestion) target else {
            (target - 1 downTo 0).firstOrNull { targetId.messages[it].role == "user" }
        } ?: return).takeIf { !targetId.messages[it].contentBlocked } ?: return
        _chatBusy.value = true
        chatJob = viewModelScope.launch {
            retryChat(targetId, retryIndex, this@RecorderViewModel, targetIsQuestion, messageId, token)
        }
    }
    /**
     * Cancels the running chat request or retry; its own cleanup clears the busy flag.
     */
    fun stopChatGeneration() { chatJob?.cancel() }
    internal fun showChatError(error: Exception, requestToken: String?) {
        val currentToken = AccountSession.read(getApplication())?.optString("token")
        // When the session was replaced or ended during the request, its error is not shown.
        if (currentToken != requestToken) return
        if (error is RecorderApiException && error.statusCode == 401) showError(text(R.string.account_expired), R.string.account_expired) else showError(error, R.string.error_chat)
    }
    fun clearError() { _uiState.value = _uiState.value.copy(error = "", errorSummaryRes = 0) }
    internal fun showError(error: Exception, summary: Int) = showError(error.localizedMessage ?: error.javaClass.simpleName, summary)
    internal fun showError(message: String, summary: Int = 0) { _uiState.value = _uiState.value.copy(error = message, errorSummaryRes = summary) }
    /**
     * Turns a raw server or exception message into text for the user, in the app language.
     */
    fun errorMessage(message: String): String {
        val language = AppLanguage.wrap(getApplication())
        // Network failures come first. No-speech and empty-transcript errors keep their server
        // wording, other technical failures get the generic message, and anything else goes
        // through serverErrorMessage.
        return when {
            isNetworkFailure(message) -> language.getString(R.string.ux_network_error)
            isNoSpeechError(message) || isEmptyTranscriptError(message) -> language.serverErrorMessage(message)
            message.isTechnicalFailure() -> language.getString(R.string.error_processing)
            else -> language.serverErrorMessage(message)
        }
    }
    /**
     * A stage without a resource mapping is shown as it is.
     */
    internal fun localizedStage(stage: String) = legacyStageResource(stage)?.let { text(it) } ?: stage
    /**
     * Strings are resolved through the app-language context, not the system locale.
     */
    @Suppress("SameParameterValue") internal fun text(id: Int, vararg args: Any): String = AppLanguage.wrap(getApplication()).getString(id, *args)
}
