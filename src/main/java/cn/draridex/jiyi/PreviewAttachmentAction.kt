/*
 * Click action that opens its bound attachment through openPoolFile.
 */
package cn.draridex.jiyi

import android.content.Context

internal class PreviewAttachmentAction(private val context: Context, private val file: ChatAttachment) : () -> Unit {
    override fun invoke() { openPoolFile(context, file) }
}
