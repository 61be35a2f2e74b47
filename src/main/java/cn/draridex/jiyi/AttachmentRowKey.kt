/*
 * Derives a row's list key from its attachment's id.
 */
package cn.draridex.jiyi

private object AttachmentRowKey : (AttachmentPoolListRow) -> Any {
    override fun invoke(row: AttachmentPoolListRow) = row.file.attachment.id
}
