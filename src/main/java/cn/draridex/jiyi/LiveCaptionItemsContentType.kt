/*
 * Turns a per-item content-type function into one that takes an index, applying it to items[index]
 * on every call.
 */
package cn.draridex.jiyi

class LiveCaptionItemsContentType(contentType: (Any?) -> Any?, items: List<*>) : (Int) -> Any? {
    private val contentType: (Any?) -> Any?
    private val items: List<*>

    init {
        this.items = items
        this.contentType = contentType
    }

    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
