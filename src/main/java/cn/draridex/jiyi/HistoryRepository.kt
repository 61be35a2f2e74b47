/*
 * Keeps the list of saved recordings in a per-account SharedPreferences file as one JSON array,
 * and exposes active and trashed records as separate StateFlows. Each mutator first calls
 * refresh() to reparse storage, stops if the stored JSON could not be read, builds a new list and
 * commits it synchronously. A commit also writes the previous array under "previous-records", and
 * load() falls back to that copy when the main array is unreadable. After every change, publish()
 * splits the list into the two flows, and most writes also signal CloudSyncRuntime.changed. Cloud
 * merges compare an expected record and consult removal markers.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

class HistoryRepository(private val context: Context) {
    /**
     * Taken from the stored session's user.id. It is empty when there is no session or no user
     * object, and a non-blank value also enables the cloud removal markers written in
     * deleteTrashed.
     */
    internal val accountOwner = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
    /**
     * Keeps each account's history in its own preferences file, so owner "42" reads and writes
     * "recorder-history-42".
     */
    private val preferenceName = if (accountOwner.isBlank()) "recorder-history" else "recorder-history-$accountOwner"
    private val preferences =
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    /**
     * Holds overview values saved outside the records JSON; load() overlays them onto every record
     * it returns.
     */
    private val overviewViews = RecordingOverviewViewStore(context, preferenceName)
    /**
     * loadedJson and loadedRecords cache the last parsed array so that load() only reparses when
     * the stored string changes. They must be declared above mutableRecords, because its
     * initializer calls load(); a later declaration would reset them after that first load.
     */
    private var loadedJson: String? = null
    private var loadedRecords: List<HistoryRecord> = emptyList()
    /**
     * Set by load(): true means the primary array failed to parse and the current list came from
     * the "previous-records" backup or is empty. Mutators refuse to write in that state so the
     * backup can never replace the unreadable data.
     */
    private var readFailure = false
    private val mutableRecords = MutableStateFlow(load())
    /**
     * A deletedAt of 0 marks an active record and a positive value marks one in the trash, so the
     * two filters never share a record.
     */
    private val mutableActive = MutableStateFlow(
        mutableRecords.value.filter { it.deletedAt == 0L }
    )
    private val mutableTrash = MutableStateFlow(
        mutableRecords.value.filter { it.deletedAt > 0L }
    )
    val records: StateFlow<List<HistoryRecord>> = mutableActive
    val trash: StateFlow<List<HistoryRecord>> = mutableTrash

    internal fun allRecords(): List<HistoryRecord> = mutableRecords.value

    /**
     * Must follow every assignment to mutableRecords; otherwise records and trash keep showing the
     * old list.
     */
    private fun publish() {
        mutableActive.value = mutableRecords.value.filter { it.deletedAt == 0L }
        mutableTrash.value = mutableRecords.value.filter { it.deletedAt > 0L }
    }

    /**
     * Holds the shared write lock so a reload cannot interleave with a synchronized commit.
     */
    fun refresh() = synchronized(historyStorageWriteLock) {
        mutableRecords.value = load()
        publish()
    }

    fun add(
        jobId: String,
        name: String,
        result: RecordingResult,
        marks: List<Long> = emptyList(),
        startedAt: Long = 0,
        durationMs: Long = -1,
        audioPath: String = "",
        category: RecordingCategory = RecordingCategory.OTHER,
        customSubtitle: String? = null,
        recipe: RecordingRecipe = RecordingRecipe(),
        isExample: Boolean = false,
        mediaImportKey: String = ""
    ) {
        // Reloads before checking readFailure, so the guard reflects what is stored now rather
        // than the state at construction.
        refresh()
        if (readFailure) {
            error(context.getString(R.string.history_error_locked_overwrite))
        }
        val source = recordingCardSource(context, audioPath)
        val existing = mutableRecords.value.firstOrNull { it.jobId == jobId }
        // A non-negative sourceDurationMs from the result wins. For example, 90000 is used even if
        // the caller passed 85000, while a null or negative value falls back to the durationMs
        // argument.
        val effectiveDuration = result.sourceDurationMs?.takeIf { it >= 0 } ?: durationMs
        val overviewCandidate = classifyNewRecording(existing, effectiveDuration)
        // The id is the current millisecond count joined to the job id. A job that is added again
        // therefore gets a new id while it replaces the old entry.
        val record = HistoryRecord(
            id = "${System.currentTimeMillis()}-$jobId",
            jobId = jobId,
            name = uniqueRecordingName(
                name.ifBlank { context.getString(R.string.unnamed_audio) },
                mutableRecords.value.filterNot { it.jobId == jobId }.map { it.name } +
                    PendingRecordStore(context).load().filterNot { it.path == audioPath }.map { it.name }
            ),
            createdAt = System.currentTimeMillis(),
            result = if (overviewCandidate == true) result else result.copy(chapters = emptyList()),
            marks = marks,
            startedAt = startedAt,
            durationMs = effectiveDuration,
            audioPath = audioPath,
            category = category,
            customSubtitle = customSubtitle,
            recipe = recipe,
            isExample = isExample,
            cardSourceKey = source?.key.orEmpty(),
            cardDeviceKey = source?.deviceKey.orEmpty(),
            longRecording = overviewCandidate,
            mediaImportKey = mediaImportKey.ifBlank { existing?.mediaImportKey.orEmpty() }
        )
        // Overview candidates with chapters are stored as a parent plus children through
        // addRecordingOverview instead of as one record. If a record for this job already holds an
        // overview, nothing is written at all. A failed insert surfaces as an
        // IllegalStateException from check.
        if (overviewCandidate == true && result.chapters.isNotEmpty()) {
            val alreadyCompiled = mutableRecords.value.any {
                it.jobId == jobId && it.recordingOverview != null
            }
            if (alreadyCompiled) return
            val (parent, children) = automaticOverviewRecords(
                record.copy(
                    id = "overview-$jobId",
                    durationMs = effectiveDuration
                )
            )
            check(addRecordingOverview(parent, children))
            return
        }
        // The new record goes first and any older record with the same jobId is dropped, so
        // re-adding a job replaces it.
        mutableRecords.value = listOf(record) + mutableRecords.value.filterNot { it.jobId == jobId }
        save()
    }

    fun categorize(id: String, category: RecordingCategory) {
        refresh()
        if (readFailure) error(context.getString(R.string.history_error_locked_modify))
        mutableRecords.value = mutableRecords.value.map {
            if (it.id == id) it.copy(category = category) else it
        }
        save()
    }

    fun setMindMapDepth(id: String, depth: Int) {
        // The depth must be in 1..4 and no deeper than the mind map actually provides; otherwise
        // require throws IllegalArgumentException. A record with an unknown id is ignored.
        require(depth in 1..4)
        refresh()
        if (readFailure) error(context.getString(R.string.history_error_locked_modify))
        val current = mutableRecords.value.firstOrNull { it.id == id } ?: return
        val available = availableMindMapDepth(current.result.mindMap)
        require(depth <= available)
        if (current.mindMapDepth != depth) {
            persistMinutesVersion(current.copy(mindMapDepth = depth))
        }
    }

    fun remove(id: String) {
        refresh()
        if (readFailure) {
            // Unlike the other mutators, a read failure here shows a toast and returns instead of
            // throwing.
            TopToast.show(context.getString(R.string.history_error_locked_delete))
            return
        }
        // Deleting a record also trashes the records tied to it by an overview, all with the same
        // timestamp. Records that are already in the trash keep their own older timestamp.
        val relatedIds = overviewRelatedIds(mutableRecords.value, id)
        val deletedAt = System.currentTimeMillis()
        mutableRecords.value = mutableRecords.value.map {
            if (it.id in relatedIds && it.deletedAt == 0L) it.copy(deletedAt = deletedAt) else it
        }
        save()
    }

    fun restore(id: String) {
        synchronized(historyStorageWriteLock) {
            refresh()
            check(!readFailure)
            val record = mutableRecords.value.firstOrNull { it.id == id } ?: return
            val deletedAt = record.deletedAt
            // Only related records trashed at the same moment as this one come back. For example,
            // a parent and child deleted together at T are restored, while a sibling trashed
            // separately at S stays in the trash.
            val relatedIds = overviewRelatedIds(mutableRecords.value, id)
            persistRecords(mutableRecords.value.map {
                if (it.id in relatedIds && it.deletedAt == deletedAt) it.copy(deletedAt = 0) else it
            })
        }
    }

    /**
     * The selection maps record id to the deletedAt value the caller saw. A record is purged only
     * if it is still trashed with that exact timestamp, so one that was restored and trashed again
     * since is kept. Returns the purged records, or an empty list for an empty selection without
     * touching storage.
     */
    internal fun deleteTrashed(selection: Map<String, Long>): List<HistoryRecord> =
        synchronized(historyStorageWriteLock) {
            if (selection.isEmpty()) {
                emptyList()
            } else {
                refresh()
                if (readFailure) error(context.getString(R.string.history_error_locked_delete))
                val deleted = mutableRecords.value.filter {
                    it.deletedAt > 0L && selection[it.id] == it.deletedAt
                }
                if (deleted.isNotEmpty()) {
                    val ids = deleted.map { it.id }.toHashSet()
                    // Removal markers are committed before the records are dropped, so
                    // applyCloudRecord will refuse to re-add these ids when they arrive from the
                    // cloud.
                    if (accountOwner.isNotBlank()) {
                        check(
                            CloudSyncRuntime.preferences(context, accountOwner).edit().apply {
                                ids.forEach { putBoolean("removed-$it", true) }
                            }.commit()
                        )
                    }
                    // discardPrevious makes the backup equal the new array, so a later read
                    // failure cannot bring the purged records back from "previous-records".
                    persistRecords(
                        mutableRecords.value.filterNot { it.id in ids },
                        discardPrevious = true
                    )
                }
                deleted
            }
        }

    /**
     * Inserts a new overview parent and its children in one commit, or returns false if any rule
     * fails. Every entry must lie within the parent's positive duration, and entries and children
     * must match one-to-one by id. Each child's duration must equal its span, so an entry from
     * 30000 to 75000 needs a child lasting 45000. Children carry no overview of their own and
     * share the parent's isExample flag, and no id may already exist.
     */
    internal fun addRecordingOverview(
        parent: HistoryRecord,
        children: List<HistoryRecord>
    ): Boolean = runCatching {
        refresh()
        check(!readFailure)
        val overview = checkNotNull(parent.recordingOverview)
        require(parent.durationMs > 0L)
        require(overview.entries.all { it.endMs <= parent.durationMs })
        require(children.map { it.id }.toSet() == overview.entries.map { it.recordId }.toSet())
        children.forEach {
            require(it.recordingOverview == null && it.isExample == parent.isExample)
        }
        overview.entries.forEach { entry ->
            val child = children.single { it.id == entry.recordId }
            require(child.durationMs == entry.endMs - entry.startMs)
        }
        val all = listOf(parent) + children
        require(all.map { it.id }.distinct().size == all.size)
        all.forEach { record ->
            require(mutableRecords.value.none { it.id == record.id })
        }
        // The new records go before all existing ones, parent first.
        persistRecords(all + mutableRecords.value)
    }.isSuccess

    internal fun saveRecordingOverview(id: String, value: RecordingOverview): Boolean =
        runCatching {
            val current = mutableRecords.value.firstOrNull { it.id == id && it.deletedAt == 0L }
            val existing = current?.recordingOverview
            // The fast path is taken only when the stored overview and the new value differ in
            // nothing but sort and compact. That change is kept in the separate view store without
            // rewriting the records JSON or signalling cloud sync. Any other change, or a missing
            // or trashed record, goes through a reload and a full commit.
            if (readFailure || current == null || existing == null ||
                existing.copy(sort = value.sort, compact = value.compact) != value
            ) {
                refresh()
                check(!readFailure)
                val record = mutableRecords.value.firstOrNull { it.id == id && it.deletedAt == 0L }
                    ?: return@runCatching false
                val current = record.overviewOrSingle()
                // The entries must keep their record ids in the same order, and the title must be
                // 1 to 80 code points. A changed title must also pass content review.
                require(current.entries.map { it.recordId } == value.entries.map { it.recordId })
                require(value.title.codePointCount(0, value.title.length) in 1..80)
                if (value.title != record.overviewOrSingle().title) {
                    SavedContentReview.require(context, value.title)
                }
                persistMinutesVersion(record.copy(recordingOverview = value))
            } else {
                check(overviewViews.save(id, value))
                // Applies the view change in memory too, because load() only reapplies the store
                // on the next refresh.
                mutableRecords.value = mutableRecords.value.map {
                    if (it.id == id) it.copy(recordingOverview = value) else it
                }
                publish()
            }
            true
        }.getOrElse { false }

    /**
     * Changes one child's kind, importance and subtitle inside an active parent's overview. The
     * child's category is derived from the new kind, and the parent and child are committed
     * together. Any failed rule yields false.
     */
    internal fun editOverviewRecord(
        parentId: String,
        recordId: String,
        title: String,
        kind: ChapterKind,
        importance: RecordingImportance
    ): Boolean = runCatching {
        refresh()
        check(!readFailure)
        val parent = checkNotNull(mutableRecords.value.firstOrNull { it.id == parentId && it.deletedAt == 0L })
        val overview = parent.overviewOrSingle()
        require(overview.entries.any { it.recordId == recordId })
        require(mutableRecords.value.any { it.id == recordId && it.deletedAt == 0L })
        val safeTitle = cleanRecordingSubtitle(title)
        // The cleaned title is counted in code points, so twenty emoji fit while an empty result
        // is rejected.
        require(safeTitle.codePointCount(0, safeTitle.length) in 1..20)
        val oldTitle = mutableRecords.value.first { it.id == recordId }.customSubtitle
        if (oldTitle != safeTitle) SavedContentReview.require(context, safeTitle)
        val updated = overview.copy(entries = overview.entries.map {
            if (it.recordId == recordId) it.copy(kind = kind, importance = importance)
            else it
        })
        val category = overviewCategory(kind)
        persistRecords(mutableRecords.value.map {
            var record = it
            if (record.id == parentId) record = record.copy(recordingOverview = updated)
            if (record.id == recordId) record = record.copy(category = category, customSubtitle = safeTitle)
            record
        })
    }.isSuccess

    /**
     * This single-id variant also moves trashed records; the set variant below only moves active
     * ones.
     */
    fun moveToProject(id: String, project: String) {
        refresh()
        check(!readFailure)
        mutableRecords.value = mutableRecords.value.map {
            if (it.id == id) it.copy(recipe = it.recipe.copy(project = project)) else it
        }
        save()
    }

    fun moveToProject(ids: Set<String>, project: String) = synchronized(historyStorageWriteLock) {
        refresh()
        check(!readFailure)
        persistRecords(mutableRecords.value.map {
            if (it.id in ids && it.deletedAt == 0L)
                it.copy(recipe = it.recipe.copy(project = project))
            else it
        })
    }

    internal fun replaceProject(project: String, replacement: String) {
        // The replacement name is reviewed before anything is read. When no record uses the old
        // project, nothing is written.
        SavedContentReview.require(context, replacement)
        refresh()
        check(!readFailure)
        if (mutableRecords.value.none { it.recipe.project == project }) return
        persistRecords(mutableRecords.value.map {
            if (it.recipe.project == project) {
                it.copy(recipe = it.recipe.copy(project = replacement))
            } else {
                it
            }
        })
    }

    fun completeTask(id: String, key: String, complete: Boolean) {
        refresh()
        check(!readFailure)
        mutableRecords.value = mutableRecords.value.map {
            // completedTasks is a set, so completing a key twice or clearing an absent key leaves
            // it unchanged.
            if (it.id != id) it else it.copy(
                completedTasks = if (complete) it.completedTasks + key else it.completedTasks - key
            )
        }
        save()
    }

    fun saveGenerated(
        source: HistoryRecord,
        result: RecordingResult,
        recipe: RecordingRecipe,
        language: String = source.minutesLanguage
    ) {
        refresh()
        check(!readFailure)
        val current = checkNotNull(mutableRecords.value.firstOrNull { it.id == source.id })
        // Generation works from a snapshot. If the stored record changed in any field meanwhile,
        // this throws instead of basing the copy on stale data.
        check(current == source) { "Record changed during generation" }
        // The copy gets a random id and a unique name. It keeps the current transcript, segments
        // and processing info, but starts with no translations, no completed tasks, no overview
        // and mind map depth 3.
        val generated = current.copy(
            id = UUID.randomUUID().toString(),
            name = uniqueRecordingName(
                current.name,
                mutableRecords.value.map { it.name } +
                    PendingRecordStore(context).load(true).map { it.name }
            ),
            createdAt = System.currentTimeMillis(),
            result = result.copy(
                transcript = current.result.transcript,
                segments = current.result.segments,
                processingInfo = current.result.processingInfo
            ),
            originalResult = null,
            minutesLanguage = language,
            minutesVersions = emptyMap(),
            recipe = recipe,
            completedTasks = emptySet(),
            mindMapDepth = 3,
            recordingOverview = null
        )
        mutableRecords.value = listOf(generated) + mutableRecords.value
        save()
    }

    /**
     * Returns false rather than throwing for every refusal: a read failure, an unknown id, a
     * rejected name, an audio name that is empty, longer than 100 characters or already taken, or
     * an exception from the file rename.
     */
    fun rename(id: String, name: String): Boolean {
        refresh()
        if (readFailure) return false
        val current = mutableRecords.value.firstOrNull { it.id == id } ?: return false
        if (name != current.name && !SavedContentReview.allow(context, name)) return false
        val file = File(current.audioPath)
        val audioName = audioFileName(name, file) ?: return false
        if (audioName.isEmpty() || audioName.length > 100) return false
        if (mutableRecords.value.none { it.id == id }) return false
        val currentNames = mutableRecords.value.filterNot { it.id == id }.map { it.name } +
            PendingRecordStore(context).load().map { it.name }
        if (recordingNameTaken(audioName, currentNames)) return false
        // When another record or a pending recording points at the same file, renameAudio is told
        // to move it; the callback below receives the final file either way.
        val move = mutableRecords.value.any {
            it.id != id && it.audioPath == current.audioPath
        } || PendingRecordStore(context).load().any { it.path == current.audioPath }
        return runCatching {
            // The records commit happens inside the callback. A false return tells renameAudio the
            // history could not be updated, and in-memory state changes only after a successful
            // commit.
            renameAudio(file, audioName, move) { destination ->
                val updated = mutableRecords.value.map {
                    if (it.id == id) it.copy(name = audioName, audioPath = destination.absolutePath) else it
                }
                val json = JSONArray().apply { updated.forEach { put(it.toJson()) } }
                if (!preferences.edit()
                        .putString("previous-records", preferences.getString("records", "[]"))
                        .putString("records", json.toString())
                        .commit()
                ) return@renameAudio false
                mutableRecords.value = updated
                publish()
                CloudSyncRuntime.changed(context)
                true
            }
        }.getOrDefault(false)
    }

    fun merge(restored: List<HistoryRecord>) {
        refresh()
        if (readFailure) {
            error(context.getString(R.string.history_error_locked_merge))
        }
        // Restored records whose id already exists are skipped. Names are checked against the
        // growing list, so two restored records called "Call" cannot both keep that name.
        val jobs = mutableRecords.value.map { it.id }.toSet()
        val names = (mutableRecords.value.map { it.name } +
            PendingRecordStore(context).load().map { it.name }).toMutableList()
        val added = restored.filterNot { it.id in jobs }.map {
            val unique = uniqueRecordingName(it.name, names)
            names.add(unique)
            it.copy(name = unique)
        }
        // The merged list is re-sorted newest first by createdAt.
        mutableRecords.value = (mutableRecords.value + added).sortedByDescending { it.createdAt }
        save()
    }

    /**
     * An optimistic update: the local record must equal expected, where null means it must be
     * absent. Otherwise false is returned and nothing changes. A record absent locally is also
     * refused when a removal marker exists for its id, so purged recordings stay gone.
     */
    internal fun applyCloudRecord(expected: HistoryRecord?, incoming: HistoryRecord) =
        synchronized(historyStorageWriteLock) {
            refresh()
            if (readFailure) error(context.getString(R.string.history_error_locked_merge))
            val current = mutableRecords.value.firstOrNull { it.id == incoming.id }
            if (current != expected) return@synchronized false
            if (current == null && accountOwner.isNotBlank() &&
                CloudSyncRuntime.preferences(context, accountOwner).getBoolean(
                    "removed-${incoming.id}",
                    false
                )
            ) return@synchronized false
            val updated = mutableRecords.value.filterNot { it.id == incoming.id } + incoming
            persistRecords(updated.sortedByDescending { it.createdAt })
            true
        }

    fun ensureUniqueNames() {
        refresh()
        if (readFailure) return
        // Walks the list in order and checks each name only against names already assigned earlier
        // in the walk. Nothing is written if no name changed.
        val names = mutableListOf<String>()
        val deduped = mutableRecords.value.map {
            val unique = uniqueRecordingName(it.name, names)
            names.add(unique)
            it.copy(name = unique)
        }
        if (deduped == mutableRecords.value) return
        check(preferences.edit().putString("previous-records", preferences.getString("records", "[]")).commit())
        mutableRecords.value = deduped
        save()
    }

    internal fun renameSubtitle(id: String, value: String): Boolean {
        refresh()
        if (readFailure) return false
        // Whitespace runs collapse to one space and the ends are trimmed, so "  team   sync "
        // becomes "team sync". The result must be 1 to 20 code points.
        val subtitle = value.replace(Regex("\\s+"), " ").trim()
        if (subtitle.codePointCount(0, subtitle.length) !in 1..20) return false
        val current = mutableRecords.value.firstOrNull { it.id == id } ?: return false
        if (subtitle != current.customSubtitle && !SavedContentReview.allow(context, subtitle)) {
            return false
        }
        return runCatching {
            persistMinutesVersion(current.copy(customSubtitle = subtitle))
            true
        }.getOrDefault(false)
    }

    fun edit(
        id: String,
        result: RecordingResult,
        category: RecordingCategory? = null,
        speakerRenames: List<SpeakerRename> = emptyList()
    ) {
        refresh()
        if (readFailure) error(context.getString(R.string.history_error_locked_modify))
        val current = mutableRecords.value.firstOrNull { it.id == id } ?: return
        // Only the content that changed between the old and new results is reviewed, along with
        // the new speaker names. A failure there throws before anything is saved.
        SavedContentReview.requireChanges(
            context,
            current.result.toJson(),
            result.toJson()
        )
        SavedContentReview.require(context, speakerRenames.map { it.name })
        val updated = mutableRecords.value.map {
            if (it.id == id) it.withReview(result, category, speakerRenames) else it
        }
        mutableRecords.value = updated
        save()
    }

    /**
     * Saves a reviewed edit, or with restore returns the record to its original content without
     * review. The stored active record must still equal expected; otherwise MeetingEditException
     * is thrown. Returns the updated record.
     */
    internal fun saveReviewed(
        expected: HistoryRecord,
        result: RecordingResult,
        category: RecordingCategory?,
        renames: List<SpeakerRename>,
        restore: Boolean = false
    ): HistoryRecord = synchronized(historyStorageWriteLock) {
        refresh()
        check(!readFailure)
        val current = mutableRecords.value.firstOrNull {
            it.id == expected.id && it.deletedAt == 0L
        }
        if (current != expected) throw MeetingEditException(R.string.speaker_edit_changed)
        if (!restore) {
            SavedContentReview.requireChanges(
                context,
                current.result.toJson(),
                result.toJson()
            )
            SavedContentReview.require(context, renames.map { it.name })
        }
        val updated = if (restore) {
            current.withOriginalContent(category)
        } else {
            current.withReview(result, category, renames)
        }
        // A new category that differs from the current one is mapped to an overview kind. Every
        // overview entry pointing at this record is then retagged in the same commit as the record
        // itself.
        val overviewKind = category?.takeIf { it != current.category }?.let(::overviewKind)
        if (overviewKind == null) {
            persistMinutesVersion(updated)
        } else {
            persistRecords(mutableRecords.value.map {
                val overview = it.recordingOverview
                when {
                    it.id == updated.id -> updated
                    overview != null && overview.entries.any { entry -> entry.recordId == updated.id } ->
                        it.copy(
                            recordingOverview = overview.copy(
                                entries = overview.entries.map { entry ->
                                    if (entry.recordId == updated.id) entry.copy(kind = overviewKind)
                                    else entry
                                }
                            )
                        )
                    else -> it
                }
            })
        }
        updated
    }

    internal fun applyVoiceprint(
        expected: HistoryRecord,
        renames: List<SpeakerRename>
    ): Boolean {
        refresh()
        check(!readFailure)
        val current = mutableRecords.value.firstOrNull {
            it.id == expected.id && it.deletedAt == 0L
        }
        if (current != expected) return false
        // Applies each rename in turn to the expected result, so later renames see the effect of
        // earlier ones.
        val updated = renames.fold(expected.result) { value, rename -> rename.apply(value) }
        persistMinutesVersion(expected.withReview(updated, null, renames))
        return true
    }

    fun selectMinutesLanguage(id: String, language: String): Boolean {
        refresh()
        check(!readFailure)
        val record = mutableRecords.value.firstOrNull { it.id == id } ?: return false
        // Returns true without writing when the language is already selected, and false when no
        // stored version exists for it.
        if (record.minutesLanguage == language) return true
        val version = record.minutesVersions[language] ?: return false
        persistMinutesVersion(record.withMinutesVersion(language, version))
        return true
    }

    fun saveMinutesLanguage(
        source: HistoryRecord,
        language: String,
        translated: RecordingResult
    ) {
        refresh()
        check(!readFailure)
        val current = mutableRecords.value.firstOrNull { it.id == source.id }
            ?: error("Required value was null.")
        // The translation is accepted only if the result and language have not changed since it
        // was requested. Transcript, segments and processing info are always copied from the
        // source so only the minutes differ.
        check(current.result == source.result &&
            current.minutesLanguage == source.minutesLanguage)
        persistMinutesVersion(current.withMinutesVersion(
            language,
            MinutesVersion(translated.copy(
                transcript = source.result.transcript,
                segments = source.result.segments,
                processingInfo = source.result.processingInfo
            ))
        ))
    }

    private fun persistMinutesVersion(updated: HistoryRecord) {
        persistRecords(mutableRecords.value.map {
            if (it.id == updated.id) updated else it
        })
    }

    /**
     * The sole writer for most mutators. The old array is moved to "previous-records" and the new
     * one written in a single synchronous commit. A failed commit throws before memory or the
     * flows change.
     */
    private fun persistRecords(
        updated: List<HistoryRecord>,
        discardPrevious: Boolean = false
    ) {
        val json = JSONArray().apply { updated.forEach { put(it.toJson()) } }.toString()
        val previous = if (discardPrevious) json else preferences.getString("records", "[]")
        check(preferences.edit()
            .putString("previous-records", previous)
            .putString("records", json)
            .commit())
        mutableRecords.value = updated
        publish()
        CloudSyncRuntime.changed(context)
    }

    fun restoreOriginal(id: String, category: RecordingCategory? = null) {
        refresh()
        if (readFailure) error(context.getString(R.string.history_error_locked_modify))
        mutableRecords.value = mutableRecords.value.map {
            if (it.id == id) it.withOriginalContent(category) else it
        }
        save()
    }

    /**
     * The first call stores the ids of every record that exists then, and later calls only
     * consider those ids, so records added afterwards never join this migration. A listed record
     * counts as pending only while its custom subtitle is blank.
     */
    internal fun subtitleMigrationPending(): List<HistoryRecord> {
        refresh()
        check(!readFailure)
        val recorded = if (preferences.contains("subtitle-migration-v1")) {
            JSONArray(preferences.getString("subtitle-migration-v1", "[]")).toStringList()
        } else {
            val ids = mutableRecords.value.map { it.id }
            check(preferences.edit().putString("subtitle-migration-v1", JSONArray(ids).toString()).commit())
            ids
        }
        return mutableRecords.value.filter {
            it.id in recorded && it.customSubtitle.isNullOrBlank()
        }
    }

    internal fun completeSubtitleMigration(
        source: HistoryRecord,
        subtitle: String
    ): Boolean {
        refresh()
        check(!readFailure)
        val current = mutableRecords.value.firstOrNull { it.id == source.id }
        if (current != null) {
            // The record is skipped, and false returned, if its result changed or a subtitle was
            // set since it was handed out. A record that no longer exists still leaves the pending
            // list.
            if (current.result != source.result || !current.customSubtitle.isNullOrBlank()) {
                return false
            }
        }
        val updated = mutableRecords.value.map {
            if (it.id == source.id) {
                it.copy(result = it.result.copy(subtitle = normalizeRecordingSubtitle(subtitle)))
            } else it
        }
        // Ids of records that no longer exist are also dropped from the pending list.
        val pending = JSONArray(preferences.getString("subtitle-migration-v1", "[]"))
            .toStringList()
            .filter { id -> id != source.id && updated.any { it.id == id } }
        val records = updated.fold(JSONArray()) { array, record -> array.put(record.toJson()) }
        // Records and the pending list are committed together, so a completed record cannot still
        // be listed. This path does not signal cloud sync.
        check(preferences.edit()
            .putString("previous-records", preferences.getString("records", "[]"))
            .putString("records", records.toString())
            .putString("subtitle-migration-v1", JSONArray(pending).toString())
            .commit())
        mutableRecords.value = updated
        publish()
        return true
    }

    internal fun personalityMigrationPending(): List<PersonalityMigrationSource> {
        refresh()
        check(!readFailure)
        val done = JSONArray(preferences.getString("personality-migration-v1", "[]"))
            .toStringList()
            .toSet()
        // Each record may yield several sources, and a source stays pending until its signature is
        // stored as done.
        return mutableRecords.value
            .flatMap { record -> record.personalitySources(personalityOriginalLanguage(context, record)) }
            .filterNot { it.signature in done }
    }

    internal fun completePersonalityMigration(
        source: PersonalityMigrationSource,
        items: List<SpeakerPersonality>
    ): Boolean {
        refresh()
        check(!readFailure)
        val current = mutableRecords.value.firstOrNull { it.id == source.recordId }
        // A deleted record counts as done without marking its signature; it no longer produces
        // sources anyway.
        if (current == null) return true
        // When withPersonalities returns null, the record is kept unchanged but the signature is
        // still marked done, so the same source is not offered again.
        val updatedRecord = current.withPersonalities(
            source,
            items,
            personalityOriginalLanguage(context, current)
        ) ?: current
        val updated = mutableRecords.value.map { record ->
            if (record.id == updatedRecord.id) updatedRecord else record
        }
        val done = JSONArray(preferences.getString("personality-migration-v1", "[]"))
            .toStringList()
            .toSet() + source.signature
        val records = updated.fold(JSONArray()) { array, record -> array.put(record.toJson()) }
        check(preferences.edit()
            .putString("previous-records", preferences.getString("records", "[]"))
            .putString("records", records.toString())
            .putString("personality-migration-v1", JSONArray(done.toList()).toString())
            .commit())
        mutableRecords.value = updated
        publish()
        return true
    }

    private fun load(): List<HistoryRecord> {
        return try {
            val json = preferences.getString("records", "[]") ?: "[]"
            // Parsing is skipped when the stored string matches the last one parsed. The overlay
            // and path recovery below still run on every load.
            if (loadedJson != json) {
                loadedRecords = JSONArray(json).toObjectList { HistoryRecord.fromJson(it) }
                loadedJson = json
            }
            readFailure = false
            loadedRecords.map { record ->
                val overlaid = overviewViews.apply(record)
                if (overlaid.audioPath.isBlank()) {
                    // Records without a stored path are matched to an audio file in the app's folders.
                    val imported = sequenceOf(
                        File(context.filesDir, "recordings"),
                        File(context.filesDir, "imports"),
                        File(context.cacheDir, "imports")
                    ).flatMap { directory ->
                        directory.listFiles()?.asSequence().orEmpty()
                    }.filter { file ->
                        file.isFile && overlaid.jobId.isNotBlank() &&
                            file.nameWithoutExtension == overlaid.jobId
                    }
                        .toList()
                        .singleOrNull()
                    if (imported != null) {
                        // A negative stored duration and a startedAt that is not positive are
                        // filled from the file itself.
                        val duration = if (overlaid.durationMs >= 0L) overlaid.durationMs else audioDuration(imported)
                        val startedAt = if (overlaid.startedAt > 0L) overlaid.startedAt else recordedStart(imported)
                        overlaid.copy(
                            audioPath = imported.absolutePath,
                            durationMs = duration,
                            startedAt = startedAt
                        )
                    } else {
                        overlaid
                    }
                } else {
                    overlaid
                }
            }
        } catch (e: Exception) {
            // loadedJson is not updated here, so the next load reparses the same string. A read of
            // the backup that also fails yields an empty list.
            readFailure = true
            TopToast.show(context.getString(R.string.history_load_failed))
            runCatching {
                JSONArray(preferences.getString("previous-records", "[]")).toObjectList {
                    overviewViews.apply(HistoryRecord.fromJson(it))
                }
            }.getOrDefault(emptyList())
        }
    }

    private fun save() {
        // Writes whatever is in mutableRecords, so callers assign the new list first. A failed
        // commit throws with the message below before publish runs.
        val json = JSONArray().apply { mutableRecords.value.forEach { put(it.toJson()) } }
        check(preferences.edit()
            .putString("previous-records", preferences.getString("records", "[]"))
            .putString("records", json.toString())
            .commit()) {
            "Cannot save recording history"
        }
        publish()
        CloudSyncRuntime.changed(context)
    }

}

/**
 * Held by every writer of the recording history and the pending queue, so a commit of one store
 * never interleaves with a reload or commit of the other.
 */
internal val historyStorageWriteLock = Any()

/**
 * Names are compared by their display title, with the known audio extension dropped, trimmed and
 * ignoring case, so "Call.m4a" is taken by "call".
 */
internal fun recordingNameTaken(name: String, names: List<String>): Boolean {
    val title = recordingDisplayName(name).trim()
    return names.any { recordingDisplayName(it).trim().equals(title, ignoreCase = true) }
}

/**
 * Returns the name itself when it is free, otherwise the first free "title (2).ext",
 * "title (3).ext" and so on, keeping the extension.
 */
internal fun uniqueRecordingName(name: String, names: List<String>): String {
    if (!recordingNameTaken(name, names)) return name
    val title = recordingDisplayName(name)
    val extension = name.removePrefix(title)
    return generateSequence(2) { it + 1 }
        .map { "$title ($it)$extension" }
        .first { !recordingNameTaken(it, names) }
}
