/*
 * Downloads an exported file for a recording into outputDir. It uses a GET for a job the server
 * holds, or a POST that sends a local result as JSON. The response streams to a randomly named
 * .part file, which is then moved over the name from recordingExportName, so a failed download
 * never overwrites an existing export. The connection is always disconnected and the temporary
 * file deleted afterwards.
 */
package cn.draridex.jiyi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import org.json.JSONObject

private class ExportJob(
    private val outputDir: File,
    private val result: RecordingResult?,
    private val recorder: RecorderApi,
    val jobId: String,
    val format: String,
    val resultLanguage: String,
    val mindMapDepth: Int,
    val recordName: String,
) {
    fun export(): File {
        outputDir.mkdirs()
        // A null result means only the job id, language and depth go in the query string; depth is
        // clamped to 1..4, so 7 becomes 4.
        val connection = if (result == null) {
            recorder.open(
                "/api/jobs/${recorder.encode(jobId)}/export/$format?lang=${recorder.encode(resultLanguage)}&mindMapDepth=${mindMapDepth.coerceIn(1, 4)}",
                "GET",
                120_000
            )
        } else {
            recorder.open("/api/exports/$format", "POST", 120_000)
        }
        val prefix = recorder.context.getString(R.string.recording_file_prefix)
        val output = File(outputDir, recordingExportName(recordName, format, ".", prefix))
        val temporary = File(outputDir, "${UUID.randomUUID()}.part")
        try {
            if (result != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(JSONObject()
                        .put("result", result.toJson())
                        .put("resultLanguage", resultLanguage)
                        .put("mindMapDepth", mindMapDepth.coerceIn(1, 4))
                        .toString()
                        .toByteArray(Charsets.UTF_8))
                }
            }
            // Checked before reading, so an error response is never saved as the export.
            with(recorder) { connection.ensureSuccess() }
            connection.inputStream.use { input -> temporary.outputStream().use { input.copyTo(it) } }
            Files.move(
                temporary.toPath(),
                output.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            return output
        } finally {
            connection.disconnect()
            // After a successful move the .part file is gone, so this only cleans up failed runs.
            temporary.delete()
        }
    }
}
