/*
 * Turns an item key function into an index lookup, and an index outside items throws.
 */
package cn.draridex.jiyi

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(
            items[index]
        )
}
