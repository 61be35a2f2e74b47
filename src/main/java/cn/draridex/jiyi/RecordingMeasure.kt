/*
 * Copies a downloaded card file into the recordings folder and writes a JSON metadata sidecar
 * beside it. It then runs the decoder on the copy, with an enhancement mode chosen only for PCM on
 * supporting devices. For a full, non-fresh download it may hand the result to SaveRecordingJob
 * and inspect the derived MP3 to return an audio profile.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RecordingMeasure(
    private val owner: String,
    private val controller: CardManualTransferController,
    private val folder: File,
    private val request: CardDownload,
    private val sourceFile: File,
    private val codecHint: AudioCodec,
    private val sourceDevice: CardDevice?,
    private val currentState: CardUiState,
    private val recordingTitle: String,
    private val received: Long,
) {
    suspend fun measure(): CardAudioProfile? {
        // Throws IllegalStateException unless the owner matches the scoped name for this account.
        check(owner == AccountSession.scopedName(controller.app, "recording-cards"))
        folder.mkdirs()
        // The millisecond suffix keeps repeated downloads of one entry apart, because copyTo
        // refuses to overwrite an existing file by default.
        val raw = requireInsideFolder(File(folder, "${request.entry.name}-${System.currentTimeMillis()}.raw"))
        sourceFile.copyTo(raw)
        val codec = codecHint
        val deviceName = sourceDevice?.takeIf(CardDevice::hasBroadcastName)?.name.orEmpty()
        val algorithmLib = currentState.info?.algorithmLib ?: -1
        // Mode stays null for non-PCM formats or unsupported devices; only then does the entry
        // type and recording mode pick it.
        val mode = when {
            request.format != AudioFormat.PCM -> null
            !supportsCardAinsForDevice(sourceDevice, currentState.info?.algorithmLib) -> null
            else -> cardAinsModeForFile(request.entry.type, currentState.info?.recordingMode)
        }
        val metadata = JSONObject()
        metadata.put("codec", codec.name)
        metadata.put("sourceCodec", request.codec.name)
        metadata.put("format", request.format.name)
        metadata.put("frameUs", request.frameUs)
        metadata.put("frameBytes", request.frameBytes)
        metadata.put("sourceDevice", sourceDevice?.address.orEmpty())
        metadata.put("recordingTitle", recordingTitle)
        metadata.put("sourceName", request.entry.name)
        metadata.put("sourceBytes", request.entry.bytes)
        metadata.put("sourceDeviceName", deviceName)
        metadata.put("sourceType", request.entry.type)
        metadata.put("algorithmLib", algorithmLib)
        metadata.put("received", received)
        File("${raw.path}.json").writeText(metadata.toString())
        val prepared = RecordingCardDecoder.prepare(controller.app, raw, request, codec, ainsMode = mode)
        // Saving runs on the main dispatcher and only when the decoder produced an mp3 or wav
        // file, the download started at offset 0, it is not fresh, and a device is known.
        if (request.offset == 0L && !request.fresh && prepared.extension in setOf("mp3", "wav") && sourceDevice != null) {
            withContext(Dispatchers.Main) {
                SaveRecordingJob(controller, sourceDevice, request, prepared, recordingTitle, raw).save()
            }
        }
        // Derived from the raw path, not the decoder's result: "song-17.raw" gives "song-17.mp3".
        val avatar = File("${raw.path.removeSuffix(".raw")}.mp3")
        if (request.offset != 0L) return null
        if (request.fresh) return null
        if (!avatar.exists()) return null
        return inspectCardMp3(avatar, raw.length(), request.entry.name)
    }

    /**
     * Canonical paths catch names like "../x" or "." that escape the folder or resolve to the
     * folder itself, and such names throw IllegalArgumentException.
     */
    private fun requireInsideFolder(file: File): File {
        val base = folder.canonicalFile.toPath()
        val resolved = file.canonicalFile.toPath()
        require(resolved != base && resolved.startsWith(base)) { "Invalid recording name: ${request.entry.name}" }
        return file
    }
}
