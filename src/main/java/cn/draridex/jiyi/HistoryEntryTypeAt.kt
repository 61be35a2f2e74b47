/*
 * Maps a grid index to the runtime class of the entry there, such as HistoryEntry.Header; an index
 * outside entries throws.
 */
package cn.draridex.jiyi

import kotlin.reflect.KClass

internal class HistoryEntryTypeAt(private val entries: List<HistoryEntry>) : (Int) -> KClass<*> {
    override fun invoke(index: Int): KClass<*> = entries[index]::class
}
