/*
 * Click action that passes its bound attachment to the given callback.
 */
package cn.draridex.jiyi

internal class SelectAttachmentAction(
    private val action: (ChatAttachment) -> Unit,
    private val file: ChatAttachment
) : () -> Unit {
    override fun invoke() = action(file)
}
