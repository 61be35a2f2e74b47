/*
 * Derives a row's list key by passing its index and item to the supplied key function.
 */
package cn.draridex.jiyi

private class AudioImportItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
