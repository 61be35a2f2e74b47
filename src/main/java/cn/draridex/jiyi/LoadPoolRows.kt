/*
 * Reads all pool entries into list rows, and use closes the pool afterwards.
 */
package cn.draridex.jiyi

import android.content.Context

internal suspend fun loadPoolRows(context: Context) = AttachmentPool(context).use { pool ->
    pool.all().map { AttachmentPoolListRow(it, it.attachment.fileType(), it.ready) }
}
