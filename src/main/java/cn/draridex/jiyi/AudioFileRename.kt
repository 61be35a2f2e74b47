/*
 * Checks a user-typed audio name and turns it into a file name that keeps the source's extension,
 * then renames or copies an audio file together with its existing sidecar files. Every step is
 * recorded so that it can be reversed. A persist callback stores the new name, and a false result
 * or an exception from any step puts the files back as they were.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The trimmed name is rejected, giving null, if it is blank, over 100 characters, "." or "..",
 * contains a path or reserved character or a control character, or ends with a dot. When the
 * source has no extension, the trimmed name is returned as typed instead of its display title.
 */
fun audioFileName(requested: String, source: File): String? {
    val name = requested.trim()
    if (name.isBlank() ||
        name.length > 100 ||
        name in setOf(".", "..") ||
        name.any { it in "\\/:*?\"<>|" || it.isISOControl() } ||
        name.endsWith('.')
    ) {
        return null
    }
    val extension = source.extension
    val title = recordingDisplayName(name)
    return when {
        title.isBlank() -> null
        extension.isBlank() -> name
        else -> "$title.$extension"
    }
}

@Throws(IOException::class)
fun renameAudio(
    source: File,
    filename: String,
    retainOriginal: Boolean = false,
    persist: (File) -> Boolean,
): Boolean {
    // This precondition throws IllegalStateException, not IOException, when the source is missing,
    // a directory or empty.
    check(source.isFile && source.length() > 0L)
    val target = File(source.parentFile, filename)
    // A name that resolves to the same file needs no file work, so only the persist callback runs.
    if (source.canonicalFile == target.canonicalFile) return persist(source)
    check(!target.exists())
    // Keep a copy of the audio and its sidecar files before touching anything
    val backups = File(source.parentFile, ".rename-backups/${UUID.randomUUID()}")
    try {
        backups.mkdirs()
        source.copyTo(File(backups, source.name))
        // Sidecars are named by appending a suffix to the full path, so "a.m4a" pairs with
        // "a.m4a.json". Every target is checked before any file is moved, so a clash fails with
        // nothing changed.
        val sidecars = listOf(".captions.jsonl", ".json")
            .map { File("${source.path}$it") to File("${target.path}$it") }
            .filter { (old, _) -> old.isFile }
        sidecars.forEach { (old, new) ->
            check(!new.exists())
            old.copyTo(File(backups, old.name))
        }
        val changed = mutableListOf<Pair<File, File>>()
        // Each finished step is appended to changed in order, so rollback reverses exactly the
        // steps done, newest first. Rollback deletes copies or renames moved files back, then
        // rethrows the original error.
        val persisted = try {
            if (retainOriginal) source.copyTo(target) else check(source.renameTo(target))
            changed += source to target
            sidecars.forEach { (old, new) ->
                if (retainOriginal) old.copyTo(new) else check(old.renameTo(new))
                changed += old to new
            }
            persist(target)
        } catch (error: Exception) {
            changed.asReversed().forEach { (old, new) ->
                if (retainOriginal) check(new.delete()) else check(new.renameTo(old))
            }
            throw error
        }
        if (persisted) return true
        // Undo the file changes when the new name could not be persisted
        changed.asReversed().forEach { (old, new) ->
            if (retainOriginal) check(new.delete()) else check(new.renameTo(old))
        }
        return false
    } finally {
        // The copies only guard the file work above; they go once it has ended either way.
        backups.deleteRecursively()
    }
}
