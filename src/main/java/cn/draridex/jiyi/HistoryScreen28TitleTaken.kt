/*
 * Asks the model whether a main title is taken, passing the selected record's id as the one to
 * exclude.
 */
package cn.draridex.jiyi

private class HistoryScreen28TitleTaken(
    private val model: RecorderViewModel,
    private val selected: HistoryRecord,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return model.isMainTitleTaken(it, recordId = selected.id)
    }
}
