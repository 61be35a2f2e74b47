/*
 * Reads file sizes for a set of paths, giving one entry per distinct path in the set's iteration
 * order.
 */
package cn.draridex.jiyi

import java.io.File

// Maps each path to its file size, or -1 when it is not a regular file.
private suspend fun AudioImportSizes(paths: HashSet<String>): Map<String, Long> {
    val out = LinkedHashMap<String, Long>()
    paths.forEach { path ->
        val file = File(path)
        out[path] = if (file.isFile) file.length() else -1L
    }
    return out
}
