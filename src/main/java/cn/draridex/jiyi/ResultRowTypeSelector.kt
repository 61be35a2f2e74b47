/*
 * Maps each reading row to one of two fixed type strings, chosen by whether titleRes is zero.
 */
package cn.draridex.jiyi

private object ResultRowTypeSelector : (ResultReadingRow) -> String {
    // A row with a title resource is a section header; all others are source text.
    override fun invoke(row: ResultReadingRow): String =
        if (row.titleRes != 0) {
            "section-header"
        } else {
            "source-text"
        }
}
