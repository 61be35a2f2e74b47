/*
 * Click action that stores its attachment in shared state to mark it for deletion.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class StartDeleteAction(
    private val file: ChatAttachment,
    private val deleting: MutableState<ChatAttachment?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = file
    }
}
