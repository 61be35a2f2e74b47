/*
 * Callback that opens the attachment pool for chat by setting the shared entry state to CHAT.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenChatAttachmentPool(private val attachmentPoolEntry: MutableState<AttachmentPoolEntry?>) : () -> Unit {
    override fun invoke() {
        attachmentPoolEntry.value = AttachmentPoolEntry.CHAT
    }
}
