/*
 * Pairs a chat message with one text segment and its position within it.
 */
package cn.draridex.jiyi

internal data class ChatReadingRow(
    val message: ChatMessage,
    val index: Int,
    val offset: Int,
    val text: String = "",
    val blocks: List<MarkdownBlock>? = null,
    val last: Boolean = true
) {
    val key: String get() = "${message.id}:$index"
}
