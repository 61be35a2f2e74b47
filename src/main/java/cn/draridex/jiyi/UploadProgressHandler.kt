/*
 * Moves each upload progress callback onto the main dispatcher and applies UploadProgressUpdate
 * there.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadProgressHandler(
    private val service: ProcessingService,
    private val item: PendingRecord
) { suspend operator fun invoke(sent: Long, total: Long) = withContext(Dispatchers.Main.immediate) { UploadProgressUpdate(service, item, sent, total)() } }
