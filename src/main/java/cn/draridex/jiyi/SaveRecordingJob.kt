/*
 * Hands a prepared recording to the completed-recordings store. It passes the device address, the
 * entry's identity, the title, the raw target, its ".json" sidecar and the ".mp3" sibling whose
 * name drops ".raw".
 */
package cn.draridex.jiyi

import java.io.File

internal class SaveRecordingJob(
    private val controller: CardManualTransferController,
    private val sourceDevice: CardDevice,
    private val request: CardDownload,
    private val prepared: File,
    private val recordingTitle: String,
    private val target: File,
) {
    fun save() {
        controller.completedRecordings().save(
            sourceDevice.address,
            request.entry.recordingIdentity(),
            prepared,
            recordingTitle,
            listOf(target, File("${target.path}.json"), File("${target.path.removeSuffix(".raw")}.mp3")),
        )
    }
}
