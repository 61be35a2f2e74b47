/*
 * Turns an index into the key of items[index] using the supplied key function.
 */
package cn.draridex.jiyi

private class ItemsKey(
    private val key: (ResultReadingRow) -> Any,
    private val items: List<ResultReadingRow>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
