/*
 * Builds the chat reading rows from a fixed message list inside a suspending block with a
 * CoroutineScope receiver.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

private class ComputeReadingRows(private val messages: List<ChatMessage>) :
    suspend CoroutineScope.() -> List<ChatReadingRow> {
    override suspend fun invoke(scope: CoroutineScope): List<ChatReadingRow> =
        chatReadingRows(messages = messages)
}
