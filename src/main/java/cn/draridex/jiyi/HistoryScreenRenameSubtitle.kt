/*
 * Sets a new subtitle on the selected record through the history repository and returns its
 * Boolean result.
 */
package cn.draridex.jiyi

internal class HistoryScreenRenameSubtitle(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        return model.historyRepository.renameSubtitle(selected.id, name)
    }
}
