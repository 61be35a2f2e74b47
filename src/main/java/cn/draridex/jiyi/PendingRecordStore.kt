/*
 * Converts pending records to JSON, reads long arrays back and formats durations as clock text,
 * with toJson writing every field, nesting the recipe through its own toJson and storing the
 * category by enum name.
 */
package cn.draridex.jiyi

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * A blank backupId gets a fresh random UUID on every call, so serializing one record twice yields
 * different ids.
 */
internal fun PendingRecord.toJson(): JSONObject =
    JSONObject()
        .put("path", path)
        .put("name", name)
        .put("mediaUrl", mediaUrl)
        .put("mediaImportKey", mediaImportKey)
        .put("retryRequested", retryRequested)
        .put("errorCode", errorCode)
        .put("retryKey", retryKey)
        .put("transcriptionQuotaBlocked", transcriptionQuotaBlocked)
        .put("recipe", recipe.toJson())
        .put("deletedAt", deletedAt)
        .put("marks", JSONArray(marks))
        .put("jobId", jobId)
        .put("error", error)
        .put("startedAt", startedAt)
        .put("durationMs", durationMs)
        .put("category", category.name)
        .put("sourcePaths", JSONArray(sourcePaths))
        .put("preserveCategory", preserveCategory)
        .put("transcriptionLanguage", transcriptionLanguage)
        .put("transcriptionConfirmed", transcriptionConfirmed)
        .put("confirmationPending", confirmationPending)
        .put("customSubtitle", customSubtitle)
        .put("transcriptionPinDismissed", transcriptionPinDismissed)
        .put("backupId", backupId.ifBlank { UUID.randomUUID().toString() })

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.toLongList(): List<Long> = if (this == null) emptyList() else List(length()) { getLong(it) }

internal fun recordingTime(milliseconds: Long): String {
    // Negative input is clamped to zero and milliseconds are truncated, so 3725999 ms becomes 3725
    // s.
    val t = milliseconds.coerceAtLeast(0) / 1000
    // Hours never wrap, so 3725 s gives 01:02:05.
    val h = (t / 3600).toString().padStart(2, '0')
    val m = ((t / 60) % 60).toString().padStart(2, '0')
    val s = (t % 60).toString().padStart(2, '0')
    return "$h:$m:$s"
}

/*
 * Keeps a per-account queue of pending recordings as one JSON array under the "items" key of a
 * private SharedPreferences file. Every change reads the whole list through load, transforms it,
 * and writes it back through save. save holds historyStorageWriteLock, commits synchronously and
 * then notifies CloudSyncRuntime. load also fills in missing start times, durations and backup ids
 * on older rows and persists them once. Names are made unique against both the queue and
 * HistoryRepository records before they are stored.
 */
internal class PendingRecordStore(private val context: Context, internal val accountOwner: String) {
    /**
     * A blank owner maps to the plain "recorder-pending" file; any other owner gets its own
     * suffixed file, so accounts never share a queue.
     */
    internal val scopeName = if (accountOwner.isBlank()) "recorder-pending" else "recorder-pending-$accountOwner"
    private val prefs = context.getSharedPreferences(scopeName, Context.MODE_PRIVATE)

    /**
     * When AccountSession.read returns null, the owner is blank and the unscoped queue is used.
     */
    constructor(context: Context) : this(context, AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty())
    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) = prefs.registerOnSharedPreferenceChangeListener(listener)
    fun unobserve(listener: SharedPreferences.OnSharedPreferenceChangeListener) = prefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Any parse failure, including a row missing "path" or "name", makes the whole load return an
     * empty list. The migration save runs before the deletedAt filter, so trashed rows are written
     * back too.
     */
    fun load(includeDeleted: Boolean = false): List<PendingRecord> = runCatching {
        var migrated = false
        JSONArray(prefs.getString("items", "[]")).toObjectList {
            val file = File(it.getString("path"))
            val hadDuration = it.has("durationMs")
            // A stored startedAt of zero or below is replaced by recordedStart, and that
            // difference alone flags the row for migration.
            val startedAt = it.optLong("startedAt").takeIf { value -> value > 0L } ?: recordedStart(file)
            if (!hadDuration || startedAt != it.optLong("startedAt")) migrated = true
            // A missing backupId gets a random UUID that is then persisted. This keeps the id
            // stable across loads, which merge relies on to spot rows it already holds.
            val backupId = it.optString("backupId").ifBlank { UUID.randomUUID().toString().also { migrated = true } }
            // If a durationMs key exists, it is kept as stored. Only rows without the key measure
            // the audio file. Older rows lacking transcriptionConfirmed count as confirmed.
            PendingRecord(file.absolutePath, it.getString("name"), it.optJSONArray("marks").toLongList(), it.optString("jobId"), it.optString("error"), startedAt, if (hadDuration) it.optLong("durationMs", -1L) else audioDuration(file), RecordingCategory.parse(it.optString("category")), it.optJSONArray("sourcePaths")?.let { paths -> (0 until paths.length()).map(paths::getString) }.orEmpty(), it.optBoolean("preserveCategory"), TranscriptionLanguage.normalize(it.optString("transcriptionLanguage")), it.optBoolean("transcriptionConfirmed", true), it.optBoolean("confirmationPending"), it.optString("customSubtitle"), backupId, RecordingRecipe.fromJson(it.optJSONObject("recipe")), it.optLong("deletedAt"), it.optBoolean("retryRequested"), it.optString("errorCode"), it.optString("retryKey"), it.optString("mediaUrl"), it.optString("mediaImportKey"), it.optBoolean("transcriptionPinDismissed"), it.optBoolean("transcriptionQuotaBlocked"))
        }.also { if (migrated) save(it) }.filter { includeDeleted || it.deletedAt == 0L }
    }.getOrDefault(emptyList())

    fun add(file: File, name: String, marks: List<Long> = emptyList(), startedAt: Long = 0, durationMs: Long = audioDuration(file), category: RecordingCategory = RecordingCategory.OTHER, preserveCategory: Boolean = false, transcriptionLanguage: String = TranscriptionLanguage.read(context), transcriptionConfirmed: Boolean = false, customSubtitle: String = "", recipe: RecordingRecipe = NotebookPreferences(context).recipe(), honorAutoProcess: Boolean = true, offerTranscription: Boolean = true) {
        // Replaces any live row with the same path instead of adding a duplicate.
        val records = load().filterNot { it.path == file.absolutePath }
        val usedNames = records.map { it.name } + HistoryRepository(context).records.value.map { it.name }
        val itemName = uniqueRecordingName(name, usedNames)
        val autoProcess = honorAutoProcess && NotebookPreferences(context).autoProcess()
        // With auto-processing on and category OTHER, the category comes from the recipe's
        // template, and preserveCategory and transcriptionConfirmed are forced true, so no
        // confirmation is pending. Otherwise an unconfirmed row asks for confirmation only when
        // offerTranscription is set.
        val item = PendingRecord(file.absolutePath, itemName, marks, startedAt = startedAt, durationMs = durationMs, category = if (autoProcess && category == RecordingCategory.OTHER) SummaryTemplate.parse(recipe.templateId).category else category, preserveCategory = preserveCategory || autoProcess, transcriptionLanguage = transcriptionLanguage, transcriptionConfirmed = transcriptionConfirmed || autoProcess, confirmationPending = offerTranscription && !transcriptionConfirmed && !autoProcess, customSubtitle = customSubtitle, recipe = recipe)
        save(records + item)
    }

    /**
     * Includes trashed rows so they can be rewritten too. A path that matches nothing still
     * triggers a save.
     */
    fun update(record: PendingRecord) = save(load(includeDeleted = true).map { if (it.path == record.path) record else it })
    /** Points every queued recipe that uses [project] at [replacement]. */
    internal fun replaceProject(project: String, replacement: String) {
        // Throws before anything is read or written if the replacement is refused.
        SavedContentReview.require(context, replacement)
        val rows = load(includeDeleted = true)
        // Skips the write and the sync notification when no row uses the project.
        if (rows.none { it.recipe.project == project }) return
        save(rows.map { if (it.recipe.project == project) it.copy(recipe = it.recipe.copy(project = replacement)) else it })
    }

    /** Queues a media link import for [file] unless that file is already queued. */
    internal fun addLink(file: File, url: String, importKey: String) {
        MediaLinkDownload.validate(url)
        val records = load(includeDeleted = true)
        // Trashed rows count as well, so a trashed file blocks a second link import for the same
        // path.
        if (records.any { it.path == file.absolutePath }) return
        val usedNames = records.map { it.name } + HistoryRepository(context).records.value.map { it.name }
        save(records + PendingRecord(file.absolutePath, uniqueRecordingName(context.getString(R.string.media_link_name), usedNames), startedAt = System.currentTimeMillis(), transcriptionLanguage = TranscriptionLanguage.read(context), transcriptionConfirmed = true, recipe = NotebookPreferences(context).recipe(), mediaUrl = url, mediaImportKey = importKey))
    }
    fun trash(path: String) {
        // Only live rows can be trashed. Clearing confirmationPending keeps a trashed row from
        // prompting.
        load().firstOrNull { it.path == path }?.let { update(it.copy(confirmationPending = false, deletedAt = System.currentTimeMillis())) }
    }
    fun restore(path: String) {
        // A restored row must be confirmed again before transcription.
        load(includeDeleted = true).firstOrNull { it.path == path }?.let { update(it.copy(transcriptionConfirmed = false, confirmationPending = false, deletedAt = 0L)) }
    }

    /** Deletes only trashed rows whose deletion time matches the one given in [selection]. */
    internal fun deleteTrashed(selection: Map<String, Long>): List<PendingRecord> = synchronized(historyStorageWriteLock) {
        // The lock is reentrant, so save can take it again inside this block. Example: with
        // selection {p → 1000}, row p is deleted only if its deletedAt is 1000; if it was trashed
        // again at 2000, it stays.
        if (selection.isEmpty()) return emptyList()
        val rows = load(includeDeleted = true)
        val deleted = rows.filter { it.deletedAt > 0L && selection[it.path] == it.deletedAt }
        // Passing the deleted paths as archivedReconciled stops save from re-appending them from
        // storage, and it also clears "previous-items".
        if (deleted.isNotEmpty()) save(rows.filterNot { it.path in deleted.map(PendingRecord::path).toHashSet() }, deleted.map(PendingRecord::path).toHashSet())
        deleted
    }

    fun rename(path: String, name: String): Boolean {
        if (!SavedContentReview.allow(context, name)) return false
        val file = File(path)
        val displayName = audioFileName(name, file) ?: return false
        val rows = load()
        // Display names must be 1 to 100 characters long and must belong to a live row.
        if (displayName.length !in 1..100 || rows.none { it.path == path }) return false
        if (recordingNameTaken(displayName, rows.filterNot { it.path == path }.map { it.name } + HistoryRepository(context).records.value.map { it.name })) return false
        // When the audio file is absent, only the stored path and name change; nothing is renamed
        // on disk.
        if (!file.isFile) {
            val record = rows.first { it.path == path }
            val updated = File(file.parentFile, displayName)
            // Rows without a media link need all their source files present.
            if (record.mediaUrl.isBlank() && (record.sourcePaths.isEmpty() || record.sourcePaths.any { source -> !File(source).isFile })) return false
            // Refuses to point the row at a file name that is already taken.
            if (updated.exists()) return false
            return runCatching { save(rows.map { if (it.path == path) it.copy(path = updated.absolutePath, name = displayName) else it }); true }.getOrDefault(false)
        }
        // renameAudio runs the save in its callback. Any exception from the rename or the save
        // yields false.
        return runCatching { renameAudio(file, displayName) { renamed -> save(rows.map { if (it.path == path) it.copy(path = renamed.absolutePath, name = displayName) else it }); true } }.getOrDefault(false)
    }

    /**
     * Copies only the processing fields. Trashed rows are not in this list, but save re-appends
     * them from storage.
     */
    fun updateProcessing(record: PendingRecord) = save(load().map {
        if (it.path == record.path) it.copy(jobId = record.jobId, error = record.error, retryRequested = record.retryRequested, errorCode = record.errorCode, retryKey = record.retryKey) else it
    })

    /** Marks the live row at [path] as blocked by transcription quota, keeping its resumable job id. */
    internal fun deferForTranscriptionQuota(path: String, resumableJobId: String, errorCode: String = "") = save(load(includeDeleted = true).map {
        // Trashed rows are left untouched. Setting the quota flag also clears retry state and the
        // pending confirmation.
        if (it.path == path && it.deletedAt == 0L) it.copy(jobId = resumableJobId, error = "", transcriptionConfirmed = false, confirmationPending = false, retryRequested = false, errorCode = errorCode, retryKey = "", transcriptionQuotaBlocked = true) else it
    })

    fun addBatch(file: File, name: String, sources: List<String>, startedAt: Long, durationMs: Long, transcriptionConfirmed: Boolean? = null, confirmationPending: Boolean = true) {
        // Throws IllegalArgumentException for an empty source list.
        require(sources.isNotEmpty())
        val records = load()
        // A live row with the same sources in the same order means this batch is already queued.
        if (records.any { it.sourcePaths == sources }) return
        val itemName = uniqueRecordingName(name, records.map { it.name } + HistoryRepository(context).records.value.map { it.name })
        val preferences = NotebookPreferences(context)
        val autoProcess = preferences.autoProcess()
        val recipe = preferences.recipe()
        // When the caller gives no value, confirmation follows the auto-process setting, and a
        // pending prompt is requested only while the batch is unconfirmed.
        val seriesConfirmed = transcriptionConfirmed ?: autoProcess
        save(records + PendingRecord(file.absolutePath, itemName, startedAt = startedAt, durationMs = durationMs, category = if (autoProcess) SummaryTemplate.parse(recipe.templateId).category else RecordingCategory.OTHER, sourcePaths = sources, preserveCategory = autoProcess, transcriptionLanguage = TranscriptionLanguage.read(context), transcriptionConfirmed = seriesConfirmed, confirmationPending = confirmationPending && !seriesConfirmed, recipe = recipe))
    }

    fun remove(path: String) = save(load().filterNot { it.path == path })

    internal fun merge(restored: List<PendingRecord>): List<PendingRecord> {
        val current = load()
        // Only live rows are checked, so a restored row whose backupId matches a trashed row is
        // added again.
        val knownBackups = current.map { it.backupId }.toSet()
        val usedNames = (current.map { it.name } + HistoryRepository(context).records.value.map { it.name }).toMutableList()
        val additions = restored.filterNot { it.backupId in knownBackups }.map { item ->
            val name = uniqueRecordingName(item.name, usedNames).also(usedNames::add)
            // Restored rows drop their job and error state and start unconfirmed with no prompt.
            item.copy(name = name, jobId = "", error = "", transcriptionConfirmed = false, confirmationPending = false)
        }
        save(current + additions)
        return additions
    }

    /** Gives every live row a name unique among [historyNames] and the rows before it. */
    fun ensureUniqueNames(historyNames: List<String>) {
        val usedNames = historyNames.toMutableList()
        val current = load()
        // Each row is checked against the history names plus the names already given to earlier
        // rows, so the first occurrence keeps priority.
        val queue = current.map { item -> item.copy(name = uniqueRecordingName(item.name, usedNames).also(usedNames::add)) }
        if (queue != current) {
            // Snapshots the current raw JSON under "previous-items" before rewriting it. check
            // throws if that commit fails.
            check(prefs.edit().putString("previous-items", prefs.getString("items", "[]")).commit())
            save(queue)
        }
    }

    private fun save(list: List<PendingRecord>, archivedReconciled: Set<String> = emptySet()) {
        synchronized(historyStorageWriteLock) {
            val array = JSONArray()
            val live = list.map { it.path }.toHashSet()
            // Stored trashed rows that are missing from the new list and were not reconciled are
            // carried over. This is why callers that load without deleted rows don't lose the
            // trash. If the stored JSON cannot be parsed, none are carried over.
            val edited = runCatching { JSONArray(prefs.getString("items", "[]")).toObjectList { json -> json }.filter { json -> json.optLong("deletedAt") > 0L && json.optString("path") !in live && json.optString("path") !in archivedReconciled } }.getOrDefault(emptyList())
            list.forEach { array.put(it.toJson()) }
            edited.forEach(array::put)
            val next = prefs.edit().putString("items", array.toString())
            if (archivedReconciled.isNotEmpty()) next.remove("previous-items")
            // commit writes synchronously, and check throws IllegalStateException when it fails,
            // so callers never proceed as if the data were saved.
            check(next.commit()) { "Cannot save recording queue" }
            // Sync is notified only after a successful commit.
            CloudSyncRuntime.changed(context)
        }
    }
}
