/*
 * Checks whether a main title is already taken by passing the name and the selected record's id to
 * the view model.
 */
package cn.draridex.jiyi

internal class HistoryScreenMainTitleTaken(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        return model.isMainTitleTaken(name, recordId = selected.id)
    }
}
