/*
 * Maps a list index to the content type computed from that item.
 */
package cn.draridex.jiyi

internal class SpeakerNameSheetContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
