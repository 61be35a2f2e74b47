/*
 * Click action that stores its attachment in shared state to mark it as being renamed.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class StartRenameAction(
    private val file: ChatAttachment,
    private val renaming: MutableState<ChatAttachment?>
) : () -> Unit {
    override fun invoke() {
        renaming.value = file
    }
}
