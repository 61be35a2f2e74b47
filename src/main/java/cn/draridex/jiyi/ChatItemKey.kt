/*
 * Gives a lazy list a key for each index by applying the key lambda to that row of items.
 */
package cn.draridex.jiyi

// Maps an item index to the key of the row at that index.
internal class ChatItemKey(
    private val key: (ChatReadingRow) -> Any,
    private val items: List<ChatReadingRow>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
