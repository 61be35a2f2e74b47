/*
 * Holds the caps BackupArchiveBudget applies, 4 GiB total size, 10,000 files and a 64 MiB
 * manifest, plus the manifest entry's name.
 */
package cn.draridex.jiyi

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Size and count limits for local backup archives.
internal const val BACKUP_MAX_BYTES = 4L * 1024 * 1024 * 1024
internal const val BACKUP_MAX_FILES = 10_000
internal const val BACKUP_MAX_MANIFEST_BYTES = 64L * 1024 * 1024
private const val BACKUP_MANIFEST = "manifest.json"

/*
 * Writes notebook data to a ZIP backup and restores it, merging into existing data. export puts
 * history records, pending recordings, chat sessions and workflow preferences into one JSON
 * manifest. It swaps each local file path for a generated entry name under audio/, streams those
 * files into the archive and writes manifest.json last. restore extracts every entry into a fresh
 * private work directory and checks the manifest against it. Only then does it merge into the
 * repositories under a BackupRestoreTransaction. Both directions feed every entry through
 * BackupArchiveBudget in the same beginEntry/addBytes order.
 */
object LocalBackup {
    /**
     * Every archive call, including the check that a pending item has its audio or sources, runs
     * before the destination is opened. So those failures throw without touching the target.
     */
    fun export(
        context: Context,
        uri: Uri,
        records: List<HistoryRecord> = HistoryRepository(context).allRecords()
    ) {
        // Maps each absolute source file to its entry name and is shared by all archive calls. A
        // file referenced from several places is stored once, and the map's insertion order
        // becomes the order entries are written.
        val audioFileNames = mutableMapOf<File, String>()
        val array = JSONArray()
        // Trashed pending items are included, so their audio is archived too.
        val pending = PendingRecordStore(context).load(includeDeleted = true)
        val pendingArray = JSONArray()
        val chatArray = ChatSessionRepository(context).sessions.fold(JSONArray()) { result, session ->
            result.apply { put(session.toJson()) }
        }
        // 聊天附件文件写入备份，并清空原路径字段
        chatArray.toObjectList { it }.forEach { session ->
            session.optJSONArray("messages").toObjectList { it }.forEach { message ->
                message.optJSONArray("attachments").toObjectList { it }.forEach { attachment ->
                    listOf("path" to "backupFile", "textPath" to "backupText").forEach { (field, backupField) ->
                        val file = attachment.optString(field)
                            .takeIf { it.isNotBlank() }?.let(::File)?.takeIf(File::isFile)
                        if (file != null) attachment.put(backupField, file.archive(context, audioFileNames))
                        // The original path field is blanked whether or not a file existed. On
                        // restore a path is rebuilt only from backupFile or backupText.
                        attachment.put(field, "")
                    }
                }
            }
        }
        records.forEach { record ->
            val json = record.toJson().put("audioPath", "")
            // audioPath is already blanked in the JSON; the archived entry name and extension
            // travel separately as backupAudio and backupExtension.
            val audio = File(record.audioPath)
            if (record.audioPath.isNotBlank() && audio.isFile) {
                json.put("backupAudio", audio.archive(context, audioFileNames))
                    .put("backupExtension", audio.extension)
                /**
                 * For records, the caption sidecar is looked up only when the audio exists; for
                 * pending items below, it is looked up regardless.
                 */
                File(record.audioPath + ".captions.jsonl").takeIf(File::isFile)?.let {
                    json.put("backupCaptions", it.archive(context, audioFileNames))
                }
            }
            array.put(json)
        }
        pending.forEach { item ->
            val audio = File(item.path)
            val sources = item.sourcePaths.map(::File)
            // A pending item whose own audio is gone is still exported when it has source files.
            // Each listed source must exist, since archive throws otherwise.
            if (!audio.isFile && sources.isEmpty()) error(context.getString(R.string.error_original_audio_missing))
            pendingArray.put(
                item.toJson()
                    .put("path", "")
                    .put("jobId", "")
                    .put("backupAudio", if (audio.isFile) audio.archive(context, audioFileNames) else "")
                    .put("backupExtension", audio.extension)
                    .put(
                        "sourcePaths",
                        JSONArray(sources.map { it.archive(context, audioFileNames) })
                    )
                    .put("sourceExtensions", JSONArray(sources.map { it.extension }))
                    .also { json ->
                        File(item.path + ".captions.jsonl").takeIf(File::isFile)?.let {
                            json.put("backupCaptions", it.archive(context, audioFileNames))
                        }
                    }
            )
        }
        // Version 2 manifest; restore accepts versions 1 and 2.
        val manifest = JSONObject()
            .put("version", 2)
            .put("records", array)
            .put("pending", pendingArray)
            .put("chats", chatArray)
            .put("workflow", NotebookPreferences(context).export())
            .toString()
        val manifestBytes = manifest.toByteArray(Charsets.UTF_8)
        // Dry run: the same entry sequence and sizes as the real write are fed to a separate
        // budget before the output is opened with "wt", which truncates it. Any exception from the
        // budget therefore leaves the destination as it was.
        BackupArchiveBudget(context).apply {
            audioFileNames.keys.forEach { file ->
                beginEntry(manifest = false)
                addBytes(file.length())
            }
            beginEntry(manifest = true)
            addBytes(manifestBytes.size.toLong())
        }
        val output = context.contentResolver.openOutputStream(uri, "wt")
            ?: error(context.getString(R.string.backup_error_write))
        output.use { target ->
            ZipOutputStream(target).use { zip ->
                val budget = BackupArchiveBudget(context)
                val buffer = ByteArray(65536)
                // Entries are written in the map's insertion order, each under its generated name,
                // with manifest.json after all of them.
                audioFileNames.forEach { (file, entryName) ->
                    budget.beginEntry(manifest = false)
                    zip.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { source ->
                        while (true) {
                            val count = source.read(buffer)
                            if (count < 0) break
                            // Counts the bytes actually read, so a file that changed size since
                            // the dry run is measured again here.
                            budget.addBytes(count.toLong())
                            zip.write(buffer, 0, count)
                        }
                    }
                    zip.closeEntry()
                }
                budget.beginEntry(manifest = true)
                budget.addBytes(manifestBytes.size.toLong())
                zip.putNextEntry(ZipEntry(BACKUP_MANIFEST))
                zip.write(manifestBytes)
                zip.closeEntry()
            }
        }
    }

    /**
     * The entry name is fixed when a file is first seen, from the map size at that moment.
     * Example: the first new file gets audio/0.bin and the second audio/1.bin. Asking again for
     * the first returns audio/0.bin without adding an entry. Anything that is not a regular file
     * throws the missing-audio message.
     */
    private fun File.archive(context: Context, output: MutableMap<File, String>): String {
        if (!isFile) error(context.getString(R.string.error_original_audio_missing))
        val archived = absoluteFile
        return output.getOrPut(archived) { "audio/${output.size}.bin" }
    }

    /**
     * Returns how many records, pending items and chat sessions were newly added. Existing data is
     * untouched until the archive is fully extracted and the manifest parsed and checked.
     */
    fun restore(context: Context, uri: Uri): Int {
        // Captured before extraction and compared again just before merging, so an account switch
        // during the restore aborts it.
        val accountScope = AccountSession.scopedName(context, "recorder-history")
        // Each restore gets its own random directory under filesDir/restored, which stays the home
        // of restored files that end up referenced.
        val workDir = File(context.filesDir, "restored/${UUID.randomUUID()}").apply { mkdirs() }
        // Entry name to extracted file; renamed files replace their entry here.
        val audioFiles = mutableMapOf<String, File>()
        // Caches what restoredAudio returned for each entry name.
        val resolvedFiles = mutableMapOf<String, File>()
        // Audio path to the caption file copied next to it, used by the cleanup step.
        val captionFiles = mutableMapOf<String, File>()
        var restoreTransaction: BackupRestoreTransaction? = null
        // Stays false until every merge has finished, so any earlier failure empties the work
        // directory in finally.
        var keepFiles = false
        try {
            // 先把 ZIP 解到临时目录并完成解析，之后才修改现有数据
            var manifestJson: JSONObject? = null
            context.contentResolver.openInputStream(uri)?.use { target ->
                ZipInputStream(target).use { zip ->
                    var count = 0
                    val buffer = ByteArray(65536)
                    val budget = BackupArchiveBudget(context)
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // manifest.json may appear at any position; every entry, including it,
                        // passes through the budget.
                        val manifest = entry.name == BACKUP_MANIFEST
                        budget.beginEntry(manifest)
                        if (entry.isDirectory) error(context.getString(R.string.backup_error_invalid))
                        // Regex.matches needs the whole name to match, so only names like
                        // audio/12.bin pass. Any other name is rejected before a byte is written.
                        if (!manifest && !AUDIO_ENTRY.matches(entry.name)) {
                            error(context.getString(R.string.backup_error_invalid_path))
                        }
                        // Entries are saved under a counter name (1.bin, 2.bin, …), never under
                        // their archived name, so entry names never become file paths.
                        val file = File(workDir, "${++count}.bin")
                        file.outputStream().use { output ->
                            while (true) {
                                val read = zip.read(buffer)
                                if (read < 0) break
                                budget.addBytes(read.toLong())
                                output.write(buffer, 0, read)
                            }
                        }
                        if (manifest) {
                            // A second manifest or a repeated entry name fails the check instead
                            // of overwriting.
                            check(manifestJson == null)
                            manifestJson = JSONObject(file.readText())
                            file.delete()
                        } else {
                            check(entry.name !in audioFiles)
                            audioFiles[entry.name] = file
                        }
                        zip.closeEntry()
                    }
                }
            } ?: error(context.getString(R.string.backup_error_read))
            val manifest = requireNotNull(manifestJson) {
                context.getString(R.string.backup_error_missing_manifest)
            }
            // The version key is required; getInt throws when it is missing.
            check(manifest.getInt("version") in 1..2)

            // Each record's audio is resolved against the extracted files, and its captions are
            // copied next to the resolved audio path.
            val items = manifest.getJSONArray("records").toObjectList { json ->
                val audio = restoredAudio(
                    context,
                    json.optString("backupAudio"),
                    json.optString("backupExtension"),
                    workDir,
                    audioFiles,
                    resolvedFiles
                )
                val record = HistoryRecord.fromJson(json).copy(audioPath = audio?.absolutePath.orEmpty())
                restoreCaptions(captionFiles, audioFiles, context, json, record.audioPath)
                record
            }
            // Blank or duplicate IDs inside the backup reject the whole restore. Records whose IDs
            // already exist locally are skipped later rather than rejected.
            if (items.any { it.id.isBlank() }) {
                error(context.getString(R.string.backup_error_invalid_records))
            }
            if (items.map { it.id }.distinct().size != items.size) {
                error(context.getString(R.string.backup_error_invalid_records))
            }
            val pendingItems = manifest.optJSONArray("pending").toObjectList { json ->
                val backupId = json.getString("backupId")
                // backupId goes into a file name below, so it is limited to 1–80 letters, digits,
                // underscores and hyphens.
                if (!BACKUP_ID.matches(backupId)) error(context.getString(R.string.backup_error_invalid_records))
                val sourceEntries = json.optJSONArray("sourcePaths").toStringList()
                val sourceExtensions = json.optJSONArray("sourceExtensions").toStringList()
                // Source extensions pair with entries by index; a missing extension falls back to
                // bin.
                val sourcePaths = sourceEntries.mapIndexed { index, entryName ->
                    restoredAudio(
                        context,
                        entryName,
                        sourceExtensions.getOrElse(index) { "bin" },
                        workDir,
                        audioFiles,
                        resolvedFiles
                    )!!
                }.map { it.absolutePath }
                val entryName = json.optString("backupAudio")
                val audio = restoredAudio(
                    context,
                    entryName,
                    json.optString("backupExtension"),
                    workDir,
                    audioFiles,
                    resolvedFiles
                )
                // Mirrors the export rule: the audio or at least one source must be present.
                if (audio == null && sourcePaths.isEmpty()) error(context.getString(R.string.backup_error_missing_audio))
                // With only sources, path points to a pending-<backupId>.wav in the work directory
                // that restore does not create. durationMs defaults to -1 when absent.
                val record = PendingRecord(
                    path = audio?.absolutePath ?: File(workDir, "pending-$backupId.wav").absolutePath,
                    name = json.getString("name"),
                    marks = json.optJSONArray("marks").toLongList(),
                    startedAt = json.optLong("startedAt"),
                    durationMs = json.optLong("durationMs", -1L),
                    category = RecordingCategory.parse(json.optString("category")),
                    sourcePaths = sourcePaths,
                    preserveCategory = json.optBoolean("preserveCategory"),
                    transcriptionLanguage = TranscriptionLanguage.normalize(
                        json.optString("transcriptionLanguage")
                    ),
                    customSubtitle = json.optString("customSubtitle"),
                    backupId = backupId,
                    recipe = RecordingRecipe.fromJson(json.optJSONObject("recipe")),
                    deletedAt = json.optLong("deletedAt")
                )
                restoreCaptions(captionFiles, audioFiles, context, json, record.path)
                record
            }
            if (pendingItems.map(PendingRecord::backupId).distinct().size != pendingItems.size) {
                error(context.getString(R.string.backup_error_invalid_records))
            }
            // Attachment JSON is rewritten in place before ChatSession.fromJson, turning each
            // backupFile/backupText entry back into an absolute path. A field without a backup
            // keeps its exported value.
            val sessions = manifest.optJSONArray("chats").toObjectList { json ->
                json.optJSONArray("messages").toObjectList { it }.forEach { message ->
                    message.optJSONArray("attachments").toObjectList { it }.forEach { attachment ->
                        listOf("path" to "backupFile", "textPath" to "backupText").forEach { (field, backupField) ->
                            val file = restoredAudio(
                                context,
                                attachment.optString(backupField),
                                "bin",
                                workDir,
                                audioFiles,
                                resolvedFiles
                            )
                            // Attachments pass extension bin, so the extracted N.bin keeps its
                            // name.
                            if (file != null) attachment.put(field, file.absolutePath)
                        }
                    }
                }
                ChatSession.fromJson(json)
            }
            if (sessions.any { it.id.isBlank() }) {
                error(context.getString(R.string.backup_error_invalid_records))
            }
            if (sessions.map { it.id }.distinct().size != sessions.size) {
                error(context.getString(R.string.backup_error_invalid_records))
            }

            val repository = HistoryRepository(context)
            val existing = repository.allRecords().mapTo(mutableSetOf()) { it.id }
            // Records are deduplicated against local IDs here; pending items and chats are
            // deduplicated by their stores' merge.
            val newRecords = items.filter { it.id !in existing }
            // Aborts if the scoped name no longer matches the one captured at the start.
            if (AccountSession.scopedName(context, "recorder-history") != accountScope) {
                error(context.getString(R.string.backup_restore_failed))
            }
            // 先恢复工作流，再合并记录、待办记录和聊天
            restoreTransaction = BackupRestoreTransaction(context)
            // The transaction exists before anything is written, so the catch block can call
            // rollback for any failure from here on.
            manifest.optJSONObject("workflow")?.let {
                NotebookPreferences(context).restore(it)
            }
            repository.merge(newRecords)
            val mergedPending = PendingRecordStore(context).merge(pendingItems)
            val chatRepository = ChatSessionRepository(context)
            val existingChats = chatRepository.sessions.mapTo(mutableSetOf()) { it.id }
            // merge returns a count, which is added directly to the result.
            val mergedChats = chatRepository.merge(sessions)
            // 合并完成后，还原出的文件已被引用，不再整体删除
            keepFiles = true

            // 删除临时目录中未被引用的文件
            val referenced = (
                newRecords.map { it.audioPath } +
                    mergedPending.flatMap { listOf(it.path) + it.sourcePaths } +
                    sessions.filter { it.id !in existingChats }.flatMap { session ->
                        session.messages.flatMap { message ->
                            message.attachments.flatMap { listOf(it.path, it.textPath) }
                        }
                    }
                ).toSet()
            // A caption copy whose audio path is referenced is kept, because its own path (audio
            // path plus .captions.jsonl) never appears in referenced. Example: a referenced
            // …/3.m4a keeps …/3.m4a.captions.jsonl, while the extracted entry it was copied from
            // is deleted.
            val orphanedCaptions = captionFiles.filterKeys { it in referenced }
            val protected = orphanedCaptions.values.map { it.absolutePath }.toSet()
            // Deleted here: extracted caption sources, files only used by records or chats that
            // already existed, and anything else not referenced. The manifest file is already
            // gone.
            workDir.listFiles()?.filter { file ->
                file.absolutePath !in referenced && file.absolutePath !in protected
            }?.forEach(File::delete)
            return newRecords.size + mergedPending.size + mergedChats
        } catch (error: Exception) {
            // 回滚失败时保留还原文件
            restoreTransaction?.let { transaction ->
                if (runCatching { transaction.rollback() }.isFailure) keepFiles = true
            }
            // Rethrown after the rollback attempt. A failed rollback sets keepFiles, so files that
            // merged data may still point to survive.
            throw error
        } finally {
            // Removes the files but leaves the work directory itself.
            if (!keepFiles) workDir.listFiles()?.forEach(File::delete)
        }
    }

    /**
     * Returns null only for a blank entry name. The first call for an entry name decides the file;
     * later calls get that cached file whatever extension they pass. Example: audio/0.bin
     * extracted as 1.bin with extension "M4A" lowercases to m4a, passes the pattern, and 1.bin
     * becomes 1.m4a. An extension of "" falls back to bin and 1.bin is returned unchanged.
     */
    private fun restoredAudio(
        context: Context,
        entryName: String,
        rawExtension: String,
        workDir: File,
        audioFiles: MutableMap<String, File>,
        restoredAudio: MutableMap<String, File>
    ): File? = entryName.takeIf { it.isNotBlank() }?.let { name ->
            restoredAudio.getOrPut(name) {
                val file = requireNotNull(audioFiles[name]) { context.getString(R.string.backup_error_missing_audio) }
                val ext = rawExtension.lowercase()
                    .takeIf { AUDIO_EXTENSION.matches(it) } ?: "bin"
                if (file.extension == ext) file else {
                    File(workDir, "${file.nameWithoutExtension}.$ext")
                        .also {
                            check(file.renameTo(it)) { context.getString(R.string.backup_error_read) }
                            // Later lookups of this entry name in audioFiles see the renamed file.
                            audioFiles[name] = it
                        }
                }
            }
        }

    /**
     * Does nothing without backupCaptions. Otherwise it needs a non-blank audio path, copies the
     * extracted entry to that path plus .captions.jsonl, overwriting, and records it for cleanup.
     */
    private fun restoreCaptions(
        captionFiles: MutableMap<String, File>,
        audioFiles: MutableMap<String, File>,
        context: Context,
        json: JSONObject,
        audioPath: String
    ) {
        val entry = json.optString("backupCaptions").takeIf(String::isNotBlank) ?: return
        if (audioPath.isBlank()) error(context.getString(R.string.backup_error_missing_audio))
        val source = requireNotNull(audioFiles[entry]) { context.getString(R.string.backup_error_missing_audio) }
        val target = File(audioPath + ".captions.jsonl")
        // Copying leaves the extracted entry in place; the cleanup step deletes it if nothing
        // references it.
        source.copyTo(target, overwrite = true)
        captionFiles[audioPath] = target
    }

    /**
     * Full-string match: "audio/" followed by digits and ".bin".
     */
    private val AUDIO_ENTRY = Regex("audio/[0-9]+\\.bin")
    /**
     * Lowercase only, because restoredAudio lowercases first; 1 to 8 characters.
     */
    private val AUDIO_EXTENSION = Regex("[a-z0-9]{1,8}")
    /**
     * Whole-string match, 1 to 80 characters.
     */
    private val BACKUP_ID = Regex("[A-Za-z0-9_-]{1,80}")

}
