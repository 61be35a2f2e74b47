/*
 * Adapts a per-item key function to an index-based one by looking up items[index]; an out-of-range
 * index throws.
 */
package cn.draridex.jiyi

class LiveCaptionItemsKey(key: (Any?) -> Any?, items: List<*>) : (Int) -> Any? {
    private val key: (Any?) -> Any?
    private val items: List<*>

    init {
        this.items = items
        this.key = key
    }

    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.items.get(index))
    }
}
