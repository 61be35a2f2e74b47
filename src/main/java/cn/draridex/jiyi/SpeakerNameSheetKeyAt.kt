/*
 * Maps a list index to the key function's result for that item.
 */
package cn.draridex.jiyi

internal class SpeakerNameSheetKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
