/*
 * Posts a status message, progress fraction and name for a pending record.
 */
package cn.draridex.jiyi

internal class PrepareAudioUpdate(
    private val service: ProcessingService,
    private val item: PendingRecord,
    private val fraction: Double,
    private val stage: Int
) { operator fun invoke() = service.run {
    ensureOwner()
    // At 0.6 with a non-blank mediaUrl the local MP3 status shows, otherwise the stage string.
    update(item.path, getString(if (fraction >= .50 && item.mediaUrl.isNotBlank()) R.string.status_local_mp3 else stage), fraction, item.name)
} }
