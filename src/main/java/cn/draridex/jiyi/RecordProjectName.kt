/*
 * Returns the project name held in a history record's recipe.
 */
package cn.draridex.jiyi

internal object RecordProjectName : Function1<HistoryRecord, String> {
    override fun invoke(it: HistoryRecord): String {
        return it.recipe.project
    }
}
