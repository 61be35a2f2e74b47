/*
 * Finishes a recording download if its transfer is still current: checks the received file, copies
 * it into the device's recordings folder, clears the download state and, on success, records and
 * imports it.
 */
package cn.draridex.jiyi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbetoDeviceModel.completeDownload(
    id: Long,
    model: AlbetoDeviceModel,
    output: File,
    target: File,
    sn: String,
    file: AlbetoRecording
) {
    // Returns if a newer transfer started or no download is active.
    if (id != model.transferId || model.state.value.downloading == null) {
        return
    }
    model.transferTimeout?.cancel()
    // Only accept a non-empty mp3 that lies inside the transfer directory
    val saved = if (
        !output.canonicalFile.toPath().startsWith(target.canonicalFile.toPath()) ||
        !output.isFile ||
        output.length() <= 0L ||
        output.extension != "mp3"
    ) {
        false
    } else {
        withContext(Dispatchers.IO) {
            runCatching {
                val recordings = File(directory, sn)
                recordings.mkdirs()
                val mp3 = File(recordings, "${file.session}.mp3")
                // Writing to .part and then moving atomically keeps a half-copied file from
                // appearing as the .mp3.
                val temp = File(mp3.parentFile, "${file.session}.part")
                output.copyTo(temp, true)
                Files.move(
                    temp.toPath(),
                    mp3.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
                // Reached only after the move, so a failed copy keeps the source.
                target.deleteRecursively()
                true
            }.getOrDefault(false)
        }
    }
    // The id is rechecked because another transfer may start during the IO work.
    if (id != model.transferId) {
        model.loadLocal()
        return
    }
    mutable.value = state.value.copy(
        downloading = null,
        progress = 100,
        message = if (saved) "" else model.text(R.string.albeto_operation_failed)
    )
    if (saved) {
        completedRecordings.save(
            sn,
            "${file.session}:${file.bytes}",
            File(File(directory, sn), "${file.session}.mp3")
        )
        completedSessions.remove(file.session)
        model.loadLocal()
        model.importCompletedRecording()
    }
}
