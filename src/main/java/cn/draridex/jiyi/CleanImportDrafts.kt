package cn.draridex.jiyi

import java.io.File

internal class CleanImportDrafts(
    private val service: ProcessingService,
    private val item: PendingRecord
) { operator fun invoke() = service.run {
    // Only source files inside the app's import-drafts directory are deleted
    val root = File(filesDir, "import-drafts").canonicalFile.toPath()
    // Canonical paths resolve ".." and links, so nothing outside the root matches. One failing
    // file does not stop the rest.
    item.sourcePaths.forEach { path -> runCatching { File(path).takeIf { it.canonicalFile.toPath().startsWith(root) }?.delete() } }
} }
