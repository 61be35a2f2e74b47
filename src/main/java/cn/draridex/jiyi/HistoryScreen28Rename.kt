/*
 * Renames the selected record's subtitle through the history repository and returns the
 * repository's Boolean result.
 */
package cn.draridex.jiyi

private class HistoryScreen28Rename(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return model.historyRepository.renameSubtitle(selected.id, it)
    }
}
