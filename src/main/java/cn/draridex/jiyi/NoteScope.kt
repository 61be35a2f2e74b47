/*
 * Keeps non-deleted records, narrowed by project and id set when each is non-null.
 */
package cn.draridex.jiyi

data class NoteScope(val project: String? = null, val ids: Set<String>? = null) {
    fun questionRecords(records: List<HistoryRecord>): List<HistoryRecord> =
        records.filter { it.deletedAt == 0L && (project == null || it.recipe.project == project) && (ids?.contains(it.id) ?: true) }
}
