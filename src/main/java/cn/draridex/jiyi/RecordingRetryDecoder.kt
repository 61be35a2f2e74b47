/*
 * Decodes a stored recording again: it rebuilds the download request from the file's JSON sidecar,
 * prepares audio in the recipe's target codec, then saves it for the sidecar's source device.
 */
package cn.draridex.jiyi

import android.app.Application

import java.io.File

import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RecordingRetryDecoder(
    private val model: RecordingCardModel,
    private val file: File
) {
    suspend operator fun invoke() {
        val application = model.getApplication<Application>()
        // Canonical paths resolve ".." and links, so the parent comparison below is exact.
        val directory = File(application.filesDir, "recording-cards/" + AccountSession.scopedName(application, "recording-cards")).canonicalFile
        // Only files inside the current account's recording folder may be decoded.
        check(file.canonicalFile.parentFile == directory)
        val recipe = JSONObject(File("${file.path}.json").readText())
        // getString, getLong and getInt throw if a key is missing, and valueOf throws on an
        // unknown codec name.
        val request = CardDownload(
            entry = CardFile(recipe.getString("sourceName"), recipe.getLong("sourceBytes"), 0),
            channel = CardChannel.BLE,
            format = AudioFormat.PCM,
            codec = AudioCodec.valueOf(recipe.getString("sourceCodec")),
            frameUs = recipe.getInt("frameUs"),
            frameBytes = recipe.getInt("frameBytes")
        )
        val prepared = RecordingCardDecoder.prepare(application, file, request, AudioCodec.valueOf(recipe.getString("codec")))
        val savedDevice = recipe.optString("sourceDevice")
        // Without a recorded source device, the prepared audio is not saved.
        if (savedDevice.isNotBlank()) withContext(Dispatchers.Main) {
            RecordingImportSaver(model, savedDevice, request, prepared, recipe, file).invoke()
        }
    }
}
