/*
 * Copies a downloaded raw recording into a per-account folder, writes a JSON sidecar describing
 * it, and decodes it to playable audio. A full, non-fresh mp3 or wav download that has a source
 * device is registered with the completed-recordings store. Finally an audio profile is read from
 * the sibling mp3, or null is returned.
 */
package cn.draridex.jiyi

import android.app.Application

import com.evmevel.sdk.AudioCodec

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun RecordingCardModel.measureDownload(
    owner: String,
    root: File,
    request: CardDownload,
    raw: File,
    codec: AudioCodec,
    sourceDevice: CardDevice?,
    recordingId: String,
    audioReceived: Long,
): CardAudioProfile? {
    // Throws IllegalStateException unless owner equals the account-scoped name for recording
    // cards.
    check(owner == AccountSession.scopedName(getApplication<Application>(), "recording-cards"))
    root.mkdirs()
    // The millisecond suffix separates repeated downloads of one entry, and copyTo with overwrite
    // false throws if the name still collides.
    val destination = File(root, "${request.entry.name}-${System.currentTimeMillis()}.raw")
    val base = root.canonicalFile.toPath()
    val target = destination.canonicalFile.toPath()
    // Canonical paths reject entry names such as ../x that would escape root or resolve to root
    // itself.
    require(target != base && target.startsWith(base)) { "Invalid recording name: ${request.entry.name}" }
    raw.copyTo(destination, overwrite = false)
    File("${destination.path}.json").writeText(JSONObject().apply {
        put("codec", codec.name)
        put("sourceCodec", request.codec.name)
        put("format", request.format.name)
        put("frameUs", request.frameUs)
        put("frameBytes", request.frameBytes)
        put("sourceDevice", sourceDevice?.address.orEmpty())
        put("recordingTitle", recordingId)
        put("sourceName", request.entry.name)
        put("sourceBytes", request.entry.bytes)
        put("received", audioReceived)
    }.toString())
    val audio = RecordingCardDecoder.prepare(getApplication<Application>(), destination, request, codec)
    if (
        request.offset == 0L && !request.fresh &&
        audio.extension in setOf("mp3", "wav") &&
        sourceDevice != null
    ) {
        // Register the complete, playable recording with the import store on the main thread.
        withContext(Dispatchers.Main) {
            completedRecordings.save(
                device = sourceDevice.address,
                identity = recordingIdentity(request.entry),
                file = audio,
                title = recordingId,
                artifacts = listOf(
                    destination,
                    File("${destination.path}.json"),
                    File("${destination.path.removeSuffix(".raw")}.mp3"),
                ),
            )
        }
    }
    // The mp3 path is derived from the raw name, for example a-17.raw gives a-17.mp3, regardless
    // of which file the decoder returned.
    val profileSource = File("${destination.path.removeSuffix(".raw")}.mp3")
    return if (request.offset == 0L && !request.fresh && profileSource.exists()) {
        inspectCardMp3(
            profileSource,
            destination.length(),
            request.entry.name,
        )
    } else {
        null
    }
}
