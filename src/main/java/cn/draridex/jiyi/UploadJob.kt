/*
 * Posts the uploading status at 0.05, then uploads the MP3 through the API and returns the
 * resulting Job.
 */
package cn.draridex.jiyi

import java.io.File

internal class UploadJob(
    private val service: ProcessingService,
    private val item: PendingRecord,
    private val mp3: File
) {
    suspend operator fun invoke(): Job {
        service.update(item.path, service.getString(R.string.status_uploading), .05, item.name)
        // Each progress callback goes through UploadProgressHandler.
        return service.api.upload(mp3, item) { sent, total -> UploadProgressHandler(service, item)(sent, total) }
    }
}
