/*
 * Sorts rows by titleRes: 0 means source text, and any other value means a section header.
 */
package cn.draridex.jiyi

private object ReadingRowContentType : (ResultReadingRow) -> String {
    override fun invoke(
        it: ResultReadingRow
    ): String {
        return when (it.titleRes) {
            0 -> "source-text"
            else -> "section-header"
        }
    }
}
