/*
 * Saves an export of a recording, in the requested format, into a directory and returns the saved
 * file. With no local result, the server exports a stored job identified only by query parameters.
 * With a result, the result and its options are POSTed as a JSON body. The response is streamed
 * into a randomly named .part file and then moved over the target, so the target appears only
 * after the whole body is copied.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun exportTask(
    outputDir: File,
    result: RecordingResult?,
    api: RecorderApi,
    jobId: String,
    format: String,
    resultLanguage: String,
    mindMapDepth: Int,
    exportStyle: String,
    templateId: String,
    timeZone: String,
    recordName: String,
    sections: ExportSections,
    recordedAt: Long,
    durationMs: Long,
    completedTasks: Set<String>
): File = withContext(Dispatchers.IO) {
    outputDir.mkdirs()
    // mindMapDepth is clamped to 1..4 in both branches, so 0 is sent as 1 and 9 as 4.
    val connection = if (result == null) {
        api.open(
            "/api/jobs/${api.encode(jobId)}/export/$format?lang=${api.encode(resultLanguage)}" +
                "&mindMapDepth=${mindMapDepth.coerceIn(1, 4)}&exportStyle=${api.encode(exportStyle)}" +
                "&templateId=${api.encode(templateId)}&timeZone=${api.encode(timeZone)}",
            "GET",
            120_000
        )
    } else {
        api.open("/api/exports/$format", "POST", 120_000)
    }
    val target = File(
        outputDir,
        recordingExportName(
            recordName,
            format,
            ".",
            api.context.getString(R.string.recording_file_prefix)
        )
    )
    // A random name keeps concurrent exports into the same directory from writing to the same
    // temporary file.
    val temp = File(outputDir, "${UUID.randomUUID()}.part")
    try {
        if (result != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("result", result.toJson())
                        .put("resultLanguage", resultLanguage)
                        .put("mindMapDepth", mindMapDepth.coerceIn(1, 4))
                        .put("exportStyle", exportStyle)
                        .put("sections", sections.toJson())
                        .apply {
                            // Optional fields go into the body only when set; blank strings,
                            // non-positive times and an empty task set are left out.
                            if (templateId.isNotBlank()) put("templateId", templateId)
                            if (recordName.isNotBlank()) put("title", recordName)
                            if (recordedAt > 0) put("recordedAt", recordedAt)
                            if (durationMs > 0) put("durationMs", durationMs)
                            if (timeZone.isNotBlank()) put("timeZone", timeZone)
                            if (completedTasks.isNotEmpty()) put("completedTasks", JSONArray(completedTasks.toList()))
                        }
                        .toString()
                        .toByteArray(StandardCharsets.UTF_8)
                )
            }
        }
        // This check runs after any request body is written and before the response is read, so no
        // file is created for a rejected request.
        with(api) { connection.ensureSuccess() }
        connection.inputStream.use { input ->
            FileOutputStream(temp).use { output -> input.copyTo(output) }
        }
        // REPLACE_EXISTING overwrites an earlier export that has the same name.
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        target
    } finally {
        connection.disconnect()
        // This runs on every path; after a successful move the .part file no longer exists, and
        // after a failure it removes the partial download.
        temp.delete()
    }
}
