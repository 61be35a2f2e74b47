package sdk.audio

import java.io.File

import sdk.util.Logger

/**
 * Export audio
 *
 * @param inputFile Input audio file
 * @param format Output format
 * @param outputName Output file name
 * @param opusOptions Options string passed to the exporter
 * @param bufferSize Buffer size passed to the exporter
 */
class AlphaModuleCtrl(
    private val inputFile: File,
    private val format: AudioExportFormat,
    private val exporter: AudioExporter,
    private val outputName: String?,
    private val opusOptions: String?,
    private val bufferSize: Int
) {
    /**
     * Process the audio export.
     *
     * @return [Result] holding the produced [File], or error information when export fails.
     */
    suspend fun export(): Result<File> {
        // Any Exception from the export is logged and returned as a failure instead of being
        // thrown.
        return try {
            Logger.i("AudioExporter", "开始导出音频: ${inputFile.name} -> $format")

            // A missing input returns failure before the exporter is called, and this early return
            // bypasses the catch, so nothing is logged as an error.
            if (!inputFile.exists()) {
                return Result.failure(Exception("Input file does not exist: ${inputFile.absolutePath}"))
            }

            val outputFile = exporter.exportFile(inputFile, outputName, format, opusOptions, bufferSize, null)

            Logger.i("AudioExporter", "音频导出成功: ${outputFile.absolutePath}, 大小: ${outputFile.length()} bytes")
            Result.success(outputFile)
        } catch (throwable: Exception) {
            Logger.e("AudioExporter", "音频导出失败", throwable)
            Result.failure(throwable)
        }
    }
}
