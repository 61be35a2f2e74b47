/*
 * Returns the content type of the row at an index, so the lazy list can reuse item layouts between
 * rows of the same type.
 */
package cn.draridex.jiyi

internal class ChatItemContentType(
    private val contentType: (ChatReadingRow) -> Any?,
    private val items: List<ChatReadingRow>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
