/*
 * Uploads a prepared MP3: the quota check runs first, so an exhausted quota throws before the item
 * is marked uploading at .05.
 */
package cn.draridex.jiyi

import java.io.File

internal class UploadStep(
    private val service: ProcessingService,
    private val item: PendingRecord,
    private val mp3: File
) {
    suspend fun run(): Job {
        service.api.checkTranscriptionQuota()
        service.ensureOwner()
        service.update(item.path, service.getString(R.string.status_uploading), .05, item.name)
        return service.api.upload(mp3, item, UploadProgressHandler(service, item)::invoke)
    }
}
