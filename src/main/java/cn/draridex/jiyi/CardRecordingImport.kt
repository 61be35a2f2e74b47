/*
 * Keeps per-device recording sessions in account-scoped preferences so that card recordings can be
 * titled, marked and queued. A session JSON holds the file listing seen when it began (the
 * baseline), a title, a start time, an optional file name and elapsed marks; files outside the
 * baseline count as new. captureCompleted copies the title, marks and session metadata onto each
 * new file's own keys and drops the session, and save then queues a file in PendingRecordStore and
 * sets its saved flag. Mutators call checkOwner first, so an instance built under one account
 * fails once the scoped name changes.
 */
package cn.draridex.jiyi

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class CardRecordingImport(private val context: Context) {
    private val owner = AccountSession.scopedName(context, "card-recording-import")
    private val prefs = context.getSharedPreferences(owner, Context.MODE_PRIVATE)

    /**
     * Throws IllegalStateException when the account scope no longer matches the one the
     * preferences file was opened with.
     */
    private fun checkOwner() {
        check(owner == AccountSession.scopedName(context, "card-recording-import"))
    }

    private fun session(device: String): JSONObject? =
        prefs.getString("session:$device", null)?.let(::JSONObject)

    fun baseline(device: String): Set<String>? {
        val files = session(device)?.getJSONArray("files") ?: return null
        return files.toStringList()?.toSet()
    }

    fun activeTitle(device: String): String =
        session(device)?.optString("title").orEmpty()

    fun activeMarks(device: String): List<Long> =
        session(device)?.optJSONArray("marks").toLongList()

    /**
     * Returns 0 when there is no active session.
     */
    fun activeStartedAt(device: String): Long =
        session(device)?.optLong("startedAt") ?: 0L

    /**
     * Does nothing without a session or when the normalized title is rejected; a failed commit
     * throws.
     */
    fun rename(device: String, title: String) {
        checkOwner()
        val session = session(device) ?: return
        val next = normalizeRecordingSubtitle(title)
        if (!SavedContentReview.allow(context, next)) return
        check(prefs.edit().putString(
            "session:$device",
            session.put("title", next).toString(),
        ).commit())
    }

    /**
     * Appends the offset without sorting; false means no session was active, so the mark was
     * dropped.
     */
    fun mark(device: String, elapsed: Long): Boolean {
        checkOwner()
        val session = session(device) ?: return false
        val marks = session.optJSONArray("marks") ?: JSONArray()
        check(prefs.edit().putString(
            "session:$device",
            session.put("marks", marks.put(elapsed)).toString(),
        ).commit())
        return true
    }

    fun marks(device: String, identity: String): List<Long> =
        prefs.getString("marks:$device:$identity", null)?.let(::JSONArray).toLongList()

    fun begin(
        device: String,
        files: List<String>,
        title: String = "",
        newSession: Boolean = false,
        fileName: String? = null,
        marks: List<Long> = emptyList(),
    ) {
        checkOwner()
        // An existing session is kept unless newSession is set. In that case its completed files
        // are captured first, which removes it, before the new session overwrites the key.
        if (session(device) != null && !newSession) return
        // A title that fails review is stored as empty rather than rejecting the session.
        val safe = title.takeIf { SavedContentReview.allow(context, it) }.orEmpty()
        if (newSession) captureCompleted(device, files)
        check(prefs.edit().putString(
            "session:$device",
            JSONObject()
                .put("files", JSONArray(files))
                .put("title", safe)
                .put("startedAt", fileName?.let(::cardFileStartedAt) ?: System.currentTimeMillis())
                .put("fileName", fileName)
                .put("marks", JSONArray(marks))
                .toString(),
        ).commit())
    }

    fun pending(device: String, files: List<String>): List<String> {
        checkOwner()
        val session = session(device)
        val baseline = session?.getJSONArray("files")?.let { array ->
            (0 until array.length()).map(array::getString).toSet()
        }.orEmpty()
        // Unsaved files that already have a stored title, or that appeared after the active session began
        return files.filter { file ->
            !prefs.contains("saved:$device:$file") &&
                (prefs.contains("title:$device:$file") || session != null && file !in baseline)
        }
    }

    /**
     * Falls back to the session title only for files the session could own: not in the baseline
     * and, when fileName is set, with the same prefix before ':'. For example, fileName REC01
     * matches identity REC01:2 but not REC02:2.
     */
    fun title(device: String, identity: String): String {
        checkOwner()
        return prefs.getString("title:$device:$identity", null) ?: run {
            val session = session(device) ?: return ""
            val fileName = session.optString("fileName")
            if (fileName.isNotEmpty() && identity.substringBefore(':') != fileName) return ""
            val baseline = session.getJSONArray("files")
            if ((0 until baseline.length()).any { baseline.getString(it) == identity }) "" else session.optString("title")
        }
    }

    fun captureCompleted(device: String, files: List<String>) {
        checkOwner()
        val session = session(device) ?: return
        val baseline = session.getJSONArray("files")
        val known = (0 until baseline.length()).map(baseline::getString).toSet()
        val fileName = session.optString("fileName")
        val completed = files.filter { file ->
            file !in known && (
                fileName.isEmpty() || file.substringBefore(':') == fileName
            )
        }
        // With nothing new, the session is left in place.
        if (completed.isEmpty()) return
        val edit = prefs.edit()
        val marks = cardFileMarks(completed, activeMarks(device))
        completed.forEach { file ->
            edit.putString("title:$device:$file", title(device, file))
            edit.putString("marks:$device:$file", JSONArray(marks[file].orEmpty()).toString())
            edit.putString("metadata:$device:$file", session.toString())
        }
        check(edit.remove("session:$device").commit())
    }

    fun finish(device: String) {
        prefs.edit().remove("session:$device").apply()
    }

    fun save(
        device: String,
        identity: String,
        file: File,
        title: String = title(device, identity),
        artifacts: List<File> = emptyList(),
    ) {
        checkOwner()
        val queue = PendingRecordStore(context)
        // Files already queued or already in history are only flagged as saved, so repeated calls
        // do not enqueue duplicates.
        if (queue.load().any { it.path == file.absolutePath }) {
            markSaved(device, identity)
            return
        }
        if (HistoryRepository(context).records.value.any { it.audioPath == file.absolutePath }) {
            markSaved(device, identity)
            return
        }
        val duration = audioDuration(file)
        // A negative duration means it could not be read, so such files are never discarded as too
        // short.
        if (duration >= 0L && duration.shouldDiscardRecording()) {
            artifacts.plus(file).distinct().forEach { item ->
                check(!item.exists() || item.delete())
            }
            markSaved(device, identity)
            RecordingNotice.show(R.string.recording_too_short)
            return
        }
        if (prefs.contains("saved:$device:$identity")) return
        val name = file.name
        // Marks past the file's length are dropped unless the length is unknown.
        val marks = marks(device, identity).filter { mark -> duration < 0L || mark <= duration }
        queue.add(
            file = file,
            name = name,
            marks = marks,
            startedAt = cardFileStartedAt(identity.substringBefore(':')) ?: recordedStart(file),
            durationMs = duration,
            customSubtitle = title,
        )
        markSaved(device, identity)
    }

    /**
     * Removing the stored title leaves only the saved flag for this identity.
     */
    private fun markSaved(device: String, identity: String) {
        check(prefs.edit()
            .putBoolean("saved:$device:$identity", true)
            .remove("title:$device:$identity")
            .commit()
        )
    }
}
