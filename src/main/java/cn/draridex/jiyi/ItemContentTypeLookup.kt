/*
 * Adapts a per-item content type function to index lookup; the function runs on every call.
 */
package cn.draridex.jiyi

// Maps a lazy list index to the content type of the item at that position.
class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
