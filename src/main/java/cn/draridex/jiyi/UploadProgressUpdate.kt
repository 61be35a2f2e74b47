/*
 * Shows upload progress as sent and total file sizes.
 */
package cn.draridex.jiyi

import kotlin.ranges.coerceAtLeast

internal class UploadProgressUpdate(
    private val service: ProcessingService,
    private val item: PendingRecord,
    private val sent: Long,
    private val total: Long
) { operator fun invoke() = service.run {
    ensureOwner()
    // Maps upload progress onto 0.05 to 0.20, with 50 of 100 giving 0.125, and a total of at least
    // 1 avoids division by zero.
    update(item.path, getString(R.string.long_audio_upload_progress, formatFileSize(sent), formatFileSize(total)), .05 + .15 * sent / total.coerceAtLeast(1L), item.name)
} }
