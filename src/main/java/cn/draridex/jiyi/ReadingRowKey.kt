/*
 * Uses each row's own key property as its lazy-list key.
 */
package cn.draridex.jiyi

private object ReadingRowKey : (ResultReadingRow) -> Any {
    override fun invoke(
        it: ResultReadingRow
    ): Any {
        return it.key
    }
}
