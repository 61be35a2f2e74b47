/*
 * Uploads a recording and returns the server's job. Files up to 8,000,000 bytes go as one
 * multipart POST to /api/jobs: the option fields first, then the audio part, then the closing
 * boundary. Larger files need the health endpoint to report resumable upload support. Their recipe
 * and options are then merged into one metadata object for ResumableAudioUpload. Only that path
 * reports to the progress callback.
 */
package cn.draridex.jiyi

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray

internal suspend fun RecorderApi.uploadRecording(
    file: File,
    recipe: RecordingRecipe,
    language: String,
    speakerInfo: Boolean,
    ddc: Boolean,
    resultLanguage: String,
    customSubtitle: String,
    originalName: String,
    uploadIdentity: String,
    progress: suspend (Long, Long) -> Unit
): Job {
    // Small files go in a single multipart request; larger ones need the server's resumable upload.
    if (file.length() <= 8_000_000L) {
        // The boundary uses the current time in milliseconds, so each request gets a new boundary,
        // such as Recorder-1700000000000.
        val boundary = "Recorder-${System.currentTimeMillis()}"
        val connection = open("/api/jobs", "POST", 120000).apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Chunked streaming sends the body in 1 MiB pieces, so the connection does not buffer
            // the whole file before sending.
            setChunkedStreamingMode(1024 * 1024)
        }
        try {
            BufferedOutputStream(connection.outputStream).use { output ->
                fun text(value: String) = output.write(value.toByteArray(Charsets.UTF_8))
                fun field(name: String, value: String) = text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                field("language", language)
                field("speakerInfo", speakerInfo.toString())
                field("ddc", ddc.toString())
                field("resultLanguage", resultLanguage)
                field("customSubtitle", customSubtitle)
                field("templateId", recipe.templateId)
                field("terms", JSONArray(recipe.terms).toString())
                text("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"${file.name}\"\r\n")
                text("Content-Type: ${mimeType(file)}\r\n\r\n")
                BufferedInputStream(FileInputStream(file)).use { input -> input.copyTo(output, 1024 * 1024) }
                text("\r\n--$boundary--\r\n")
            }
            // The connection is disconnected after reading the reply, and also in the catch block
            // when writing or parsing fails.
            val job = Job.fromJson(readJson(connection))
            connection.disconnect()
            return job
        } catch (throwable: Throwable) {
            connection.disconnect()
            throw throwable
        }
    }
    val capabilities = request("/api/health").optJSONObject("longAudio")
    // Comparing with true treats a missing longAudio object or a missing flag the same as false,
    // so the upload stops with the upgrade message.
    if (capabilities?.optBoolean("resumableUpload") != true) {
        error(context.getString(R.string.long_audio_server_upgrade_required))
    }
    // The metadata starts from the recipe's JSON and then adds the same options the small-file
    // form sends.
    val metadata = recipe.toJson().put("language", language).put("speakerInfo", speakerInfo).put("ddc", ddc).put("resultLanguage", resultLanguage).put("customSubtitle", customSubtitle)
    return ResumableAudioUpload(context, this).upload(file, metadata, originalName, uploadIdentity, progress)
}
