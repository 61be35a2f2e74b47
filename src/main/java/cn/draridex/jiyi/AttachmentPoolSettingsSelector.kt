/*
 * Callback that points the shared attachment pool entry at SETTINGS, the counterpart of the CHAT
 * entry.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class AttachmentPoolSettingsSelector(private val attachmentPoolEntry: MutableState<AttachmentPoolEntry?>) : () -> Unit {
    override fun invoke() {
        attachmentPoolEntry.value = AttachmentPoolEntry.SETTINGS
    }
}
