/*
 * Maps a grid index to the key of the history entry at that position; an index outside entries
 * throws.
 */
package cn.draridex.jiyi

internal class HistoryEntryKeyAt(private val entries: List<HistoryEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any = entries[index].key
}
