/*
 * Decodes a raw recording again using its JSON recipe file, which sits beside it. The CardDownload
 * is rebuilt from the recipe, and the Ains mode comes from the recipe or from the current state.
 * When the recipe names a source device, the result is saved as a completed recording on the main
 * thread.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CardManualTransferController.cardManualTransferControllerRetryDecode2Decode(file: File) {
    // Only decode files that sit directly in the account's recording-cards directory
    val directory = File(
        app.filesDir,
        "recording-cards/${AccountSession.scopedName(app, "recording-cards")}",
    ).canonicalFile
    // Canonical paths are compared, so a file in a subdirectory or reached through another path
    // makes check throw.
    check(file.canonicalFile.parentFile == directory)
    val recipe = JSONObject(File("${file.path}.json").readText())
    // A missing or negative sourceType gives -1. The entry then uses type 0, and
    // cardAinsModeForFile gets null.
    val typeCode = recipe.optInt("sourceType", -1)
    val entry = CardFile(
        name = recipe.getString("sourceName"),
        bytes = recipe.getLong("sourceBytes"),
        type = typeCode.takeIf { it >= 0 } ?: 0,
    )
    val download = CardDownload(
        entry = entry,
        channel = CardChannel.BLE,
        format = AudioFormat.PCM,
        codec = AudioCodec.valueOf(recipe.getString("sourceCodec")),
        frameUs = recipe.getInt("frameUs"),
        frameBytes = recipe.getInt("frameBytes"),
    )
    val snapshot = state()
    val sourceDevice = recipe.optString("sourceDevice")
    // A blank recipe name falls back to the current device's name only if its address matches and
    // it has a broadcast name.
    val sourceDeviceName = recipe.optString("sourceDeviceName", "").takeIf { it.isNotBlank() }
        ?: snapshot.device?.takeIf { it.address == sourceDevice && it.hasBroadcastName }?.name.orEmpty()
    // A non-negative recipe value wins; otherwise the device info is used, which may be null.
    val algorithmLib = recipe.optInt("algorithmLib", -1).takeIf { it >= 0 } ?: snapshot.info?.algorithmLib
    val ainsMode = if (supportsCardAinsForName(sourceDeviceName, algorithmLib)) {
        cardAinsModeForFile(
            typeCode.takeIf { it >= 0 },
            snapshot.info?.recordingMode,
        )
    } else {
        null
    }
    val decoded = RecordingCardDecoder.prepare(
        app,
        file,
        download,
        AudioCodec.valueOf(recipe.getString("codec")),
        ainsMode = ainsMode,
    )
    if (sourceDevice.isNotBlank()) {
        withContext(Dispatchers.Main) {
            // For a.raw, the files handed over are a.raw, a.raw.json and a.mp3.
            completedRecordings().save(
                sourceDevice,
                recordingIdentity(download.entry),
                decoded,
                recipe.optString("recordingTitle"),
                listOf(file, File("${file.path}.json"), File("${file.path.removeSuffix(".raw")}.mp3")),
            )
        }
    }
}
