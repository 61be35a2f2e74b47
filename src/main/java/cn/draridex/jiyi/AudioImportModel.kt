/*
 * Keeps the user's list of imported audio files for the current account. Each picked content URI
 * is copied into a private draft folder, with audio optionally extracted from video. The list,
 * sort order and transcribe flag are kept in account-scoped preferences. submit hands the file
 * paths to PendingRecordStore as one batch and starts ProcessingService. All changes go out
 * through one StateFlow. add runs under a mutex and sets busy, and the editing calls do nothing
 * while busy is set.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AudioImportModel(application: Application) : AndroidViewModel(application) {
    /**
     * This scoped name picks the preferences file and the draft folder. Later calls compare it
     * with a fresh scopedName and refuse to act if the account has changed since the model was
     * created.
     */
    private val owner = AccountSession.scopedName(application, "audio-import")
    private val prefs = application.getSharedPreferences(owner, Context.MODE_PRIVATE)

    /**
     * Files whose paths already belong to a pending record are dropped, so a batch that was handed
     * off is not offered again. Any parse or enum failure falls back to an empty default state.
     */
    private fun restore() = runCatching {
        val submitted = PendingRecordStore(getApplication<Application>()).load()
            .flatMap { it.sourcePaths }
            .toSet()
        val files = JSONArray(prefs.getString("files", "[]")).toObjectList { value ->
            ImportAudio(
                path = value.getString("path"),
                uri = value.getString("uri"),
                name = value.getString("name"),
                time = value.optLong("time"),
                timeSource = value.optString("timeSource", "unknown"),
                durationMs = value.optLong("duration", -1L),
            )
        }.filterNot { it.path in submitted }
        AudioImportState(
            files = files,
            sort = AudioSort.valueOf(prefs.getString("sort", AudioSort.CREATED.name)!!),
            transcribe = files.isEmpty() || prefs.getBoolean("transcribe", true),
        )
    }.getOrDefault(AudioImportState())

    private val mutable = MutableStateFlow(restore())
    val state: StateFlow<AudioImportState> = mutable.asStateFlow()
    private val mutex = Mutex()

    /**
     * commit writes synchronously, and check throws if it fails. The StateFlow is only updated
     * after the preferences are written, so memory never runs ahead of disk.
     */
    private fun save(value: AudioImportState) {
        val array = JSONArray()
        value.files.forEach { item ->
            array.put(JSONObject().put("path", item.path).put("uri", item.uri).put("name", item.name)
                .put("time", item.time).put("timeSource", item.timeSource)
                .put("duration", item.durationMs))
        }
        check(prefs.edit().putString("files", array.toString())
            .putString("sort", value.sort.name)
            .putBoolean("transcribe", value.transcribe).commit())
        mutable.value = value
    }

    /**
     * Visibility is only kept in memory and is never saved.
     */
    fun open() { mutable.value = mutable.value.copy(open = true) }
    fun close() { mutable.value = mutable.value.copy(open = false) }
    fun transcribe(enabled: Boolean) {
        if (!mutable.value.busy) save(mutable.value.copy(transcribe = enabled))
    }

    fun clearError() {
        mutable.value = mutable.value.copy(error = "", errorSummaryRes = 0)
    }

    fun sort(mode: AudioSort) {
        if (!mutable.value.busy) save(mutable.value.copy(files = sortAudio(mutable.value.files, mode), sort = mode))
    }

    /**
     * Example: with files [a, b, c], move(c, -1) gives index 2 and target 1, and the list becomes
     * [a, c, b]. An unknown path or a target outside the list leaves everything unchanged, and any
     * real move switches the sort to MANUAL.
     */
    fun move(path: String, delta: Int) {
        if (mutable.value.busy) return
        val list = mutable.value.files.toMutableList()
        val index = list.indexOfFirst { it.path == path }
        val target = index + delta
        if (index < 0 || target !in list.indices) return
        list.add(target, list.removeAt(index))
        save(mutable.value.copy(files = list, sort = AudioSort.MANUAL))
    }

    fun remove(path: String) {
        if (mutable.value.busy) return
        save(mutable.value.copy(files = mutable.value.files.filterNot { it.path == path }))
        // The draft file is deleted only after the shortened list has been saved.
        viewModelScope.launch(Dispatchers.IO) { File(path).delete() }
    }

    /**
     * An empty URI list does nothing at all. Otherwise the panel opens, and the URIs are copied
     * one by one under the mutex while busy is set.
     */
    fun add(uris: List<Uri>, acceptVideo: Boolean = false) {
        if (uris.isEmpty()) return
        open()
        viewModelScope.launch {
            mutex.withLock {
                mutable.value = mutable.value.copy(busy = true, error = "")
                try {
                    for (uri in uris.distinct()) {
                        // A URI that is already in the list, compared as a string, is skipped
                        // without an error.
                        if (mutable.value.files.any { it.uri == uri.toString() }) continue
                        // Holds a copied file until it is saved in the state, so it can be removed on failure.
                        var copied: ImportAudio? = null
                        try {
                            // copied is set inside the IO block, so the finally below can delete
                            // the file if the account check or the save throws afterwards.
                            withContext(Dispatchers.IO) { copied = copy(uri, acceptVideo) }
                            val item = checkNotNull(copied)
                            // If the account changed during the copy, this throws, and the copied
                            // file is deleted instead of landing in another account's list.
                            check(owner == AccountSession.scopedName(getApplication(), "audio-import"))
                            save(mutable.value.copy(files = sortAudio(mutable.value.files + item, mutable.value.sort)))
                            // The item is now owned by the saved state, so the finally must not
                            // delete it.
                            copied = null
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            mutable.value = mutable.value.copy(
                                error = error.localizedMessage
                                    ?: getApplication<Application>().getString(R.string.import_error_read),
                                errorSummaryRes = R.string.import_error_read,
                            )
                        } finally {
                            copied?.let { File(it.path).delete() }
                        }
                    }
                } finally {
                    // busy is cleared even on cancellation, so the editing calls are unlocked
                    // again.
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
    }

    internal suspend fun copy(uri: Uri, acceptVideo: Boolean): ImportAudio {
        val app = getApplication<Application>()
        check(owner == AccountSession.scopedName(app, "audio-import"))
        val resolver = app.contentResolver
        var name = app.getString(R.string.import_default_name)
        var time = 0L
        var timeSource = "unknown"
        // Only the first row is read. The first date column with a positive value wins, in the
        // order listed. Example: 1_700_000_000 seconds becomes 1_700_000_000_000 ms.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use
            name = cursor.columnValue("_display_name") ?: name
            // Values below 1e11 are taken as seconds and turned into milliseconds.
            listOf("date_created" to "created", "datetaken" to "recorded",
                "last_modified" to "modified", "date_modified" to "modified")
                .firstNotNullOfOrNull { (key, source) ->
                    cursor.columnValue(key)?.toLongOrNull()?.takeIf { it > 0 }
                        ?.let { (if (it < 100_000_000_000L) it * 1000 else it) to source }
                }?.let { (value, source) -> time = value; timeSource = source }
        }
        // Draft files go in a folder per account, so one account's drafts stay apart from
        // another's.
        val dir = File(app.filesDir, "import-drafts/$owner").apply { mkdirs() }
        // The extension comes from the display name and is cut to at most 8 letters or digits.
        // "note.m4a" gives "m4a", and a name without a dot gives "audio".
        val input = File(
            dir,
            "${UUID.randomUUID()}.${name.substringAfterLast('.', "audio").filter(Char::isLetterOrDigit).take(8)}",
        )
        // file is the final output. It starts as the raw copy and is switched to the extracted mp3
        // when video is accepted.
        var file = input
        try {
            resolver.openInputStream(uri)?.use { stream ->
                input.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        // Checking between chunks lets a cancelled import stop partway through a
                        // large copy.
                        currentCoroutineContext().ensureActive()
                        val read = stream.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error(app.getString(R.string.import_error_read_named, name))
            val tracks = Mp3Converter.trackTypes(input)
            val video = tracks.any { it.startsWith("video/") }
            val audio = tracks.any { it.startsWith("audio/") }
            if (acceptVideo && video) {
                file = File(dir, "${input.nameWithoutExtension}.extracted.mp3")
                try {
                    // A video with no audio track fails here and is reported through the
                    // video-audio message.
                    check(audio)
                    Mp3Converter.convert(input, file)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    throw IllegalArgumentException(
                        AppLanguage.wrap(app).getString(R.string.import_error_video_audio, name),
                        error,
                    )
                }
            } else check(audio && !video) {
                app.getString(R.string.import_error_invalid_audio, name)
            }
            val item = ImportAudio(file.absolutePath, uri.toString(), name, time, timeSource, audioDuration(file))
            return item
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            if (file != input) input.delete()
        }
    }

    /**
     * Returns null when the provider has no column with that name.
     */
    private fun Cursor.columnValue(name: String): String? =
        getColumnIndex(name).takeIf { it >= 0 }?.let { getString(it) }

    fun submit(): Boolean {
        val value = mutable.value
        // Submitting is refused while an import is running or when the list is empty.
        if (value.busy || value.files.isEmpty()) return false
        val app = getApplication<Application>()
        if (AccountSession.read(app) == null) {
            mutable.value = value.copy(
                error = AppLanguage.wrap(app).getString(R.string.import_error_login),
                errorSummaryRes = R.string.import_error_login,
            )
            return false
        }
        return try {
            check(owner == AccountSession.scopedName(app, "audio-import"))
            val target = File(app.filesDir, "imports/${UUID.randomUUID()}.mp3")
            // If any file has an unknown duration (-1), the total is -1. Otherwise the durations
            // are added, e.g. 3000 + 4500 = 7500 ms.
            val duration = if (value.files.any { it.durationMs < 0L }) -1L
            else value.files.sumOf { it.durationMs }
            // The batch is named and dated after the first file in the current order.
            PendingRecordStore(app).addBatch(
                target,
                recordingDisplayName(value.files.first().name),
                value.files.map { it.path }, value.files.first().time,
                duration,
                value.transcribe, false,
            )
            // Resetting the state clears the saved list without deleting the draft files, which
            // now belong to the pending batch.
            save(AudioImportState())
            ProcessingService.start(app)
            true
        } catch (error: Exception) {
            mutable.value = value.copy(
                error = error.localizedMessage ?: error.javaClass.simpleName,
                errorSummaryRes = R.string.import_error_submit,
            )
            false
        }
    }
}
