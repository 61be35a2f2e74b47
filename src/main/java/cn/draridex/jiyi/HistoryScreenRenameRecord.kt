/*
 * Renames the selected record through the history repository and returns the repository's Boolean
 * result to the caller.
 */
package cn.draridex.jiyi

internal class HistoryScreenRenameRecord(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        return model.historyRepository.rename(selected.id, name)
    }
}
