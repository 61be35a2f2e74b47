/*
 * Returns the project name held in a pending record's recipe.
 */
package cn.draridex.jiyi

internal object PendingProjectName : Function1<PendingRecord, String> {
    override fun invoke(it: PendingRecord): String {
        return it.recipe.project
    }
}
