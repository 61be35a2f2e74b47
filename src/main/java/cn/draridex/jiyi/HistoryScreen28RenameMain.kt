/*
 * Renames the selected record's main title in the history repository and returns its result.
 */
package cn.draridex.jiyi

private class HistoryScreen28RenameMain(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return model.historyRepository.rename(selected.id, it)
    }
}
