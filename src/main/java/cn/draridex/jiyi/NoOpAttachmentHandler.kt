/*
 * Supplies an attachment callback that ignores its argument and does nothing.
 */
package cn.draridex.jiyi

private object NoOpAttachmentHandler : (ChatAttachment) -> Unit {
    override fun invoke(attachment: ChatAttachment) = Unit
}
