/*
 * Uploads an audio file with its transcription settings and returns the resulting Job, choosing
 * the transport by file size. Small files are streamed as one multipart POST to /api/jobs, and the
 * response is parsed into a Job. Larger files need the health endpoint to advertise resumable
 * upload; the settings then go as JSON to ResumableAudioUpload. The progress callback is only used
 * on the resumable path.
 */
package cn.draridex.jiyi

import java.io.BufferedOutputStream
import java.io.File
import org.json.JSONArray

internal suspend fun RecorderApi.upload3(file: File, recipe: RecordingRecipe, language: String, speakerInfo: Boolean, ddc: Boolean, resultLanguage: String, customSubtitle: String, originalName: String, uploadIdentity: String, progress: suspend (uploadedBytes: Long, totalBytes: Long) -> Unit): Job {
    val totalBytes = file.length()
    // Files up to 8,000,000 bytes go in one multipart request; larger ones use the resumable upload.
    if (totalBytes <= 8_000_000L) {
        // The millisecond-based boundary appears in the Content-Type header and in every part
        // delimiter, so both must use this same value.
        val boundary = "Recorder-${System.currentTimeMillis()}"
        val connection = open("/api/jobs", "POST", 120_000)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Chunked streaming sends the body in 1 MiB chunks without a Content-Length, so the file
        // is never held in memory whole.
        connection.setChunkedStreamingMode(1024 * 1024)
        try {
            BufferedOutputStream(connection.outputStream).use { output ->
                fun write(text: String) = output.write(text.toByteArray(Charsets.UTF_8))
                fun field(name: String, value: String) {
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                field("language", language)
                field("speakerInfo", speakerInfo.toString())
                field("ddc", ddc.toString())
                field("resultLanguage", resultLanguage)
                field("customSubtitle", customSubtitle)
                field("templateId", recipe.templateId)
                field("terms", JSONArray(recipe.terms).toString())
                write("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"${file.name}\"\r\nContent-Type: ${mimeType(file)}\r\n\r\n")
                file.inputStream().buffered().use { it.copyTo(output, 1024 * 1024) }
                // The leading CRLF ends the audio part, and the trailing "--" marks the end of the
                // multipart body.
                write("\r\n--$boundary--\r\n")
            }
            // The response is read only after use has closed the output stream; the finally block
            // disconnects even if parsing throws.
            return Job.fromJson(readJson(connection))
        } finally {
            connection.disconnect()
        }
    }
    val capabilities = request("/api/health").optJSONObject("longAudio")
    // A missing longAudio object or a missing or false flag both fail the != true check.
    if (capabilities?.optBoolean("resumableUpload") != true) throw IllegalStateException(context.getString(R.string.long_audio_server_upgrade_required))
    val settings = recipe.toJson()
        .put("language", language)
        .put("speakerInfo", speakerInfo)
        .put("ddc", ddc)
        .put("resultLanguage", resultLanguage)
        .put("customSubtitle", customSubtitle)
    return ResumableAudioUpload(context, this).upload(file, settings, originalName, uploadIdentity, progress)
}
