/*
 * Adapts a per-item key function to index lookup; an index outside items throws.
 */
package cn.draridex.jiyi

// Maps a lazy list index to the key of the item at that position.
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
