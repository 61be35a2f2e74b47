/*
 * Turns an index into the content type of items[index] using the supplied contentType function.
 */
package cn.draridex.jiyi

private class ItemsContentType(
    private val contentType: (ResultReadingRow) -> Any,
    private val items: List<ResultReadingRow>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return contentType(items[index])
    }
}
