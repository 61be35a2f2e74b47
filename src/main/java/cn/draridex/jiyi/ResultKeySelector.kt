/*
 * Maps each result reading row to the value of its key field.
 */
package cn.draridex.jiyi

private object ResultKeySelector : (ResultReadingRow) -> Any {
    override fun invoke(row: ResultReadingRow): Any = row.key
}
