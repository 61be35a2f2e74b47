/*
 * Holds one immutable snapshot of the recorder screen, covering service, recording, processing and
 * export state; the two methods decide whether a pending record is being processed and what
 * progress it shows.
 */
package cn.draridex.jiyi

import java.io.File

data class RecorderUiState(
    val serviceReady: Boolean = false,
    val stage: String = "",
    val progress: Double = 0.0,
    val selectedFile: File? = null,
    val selectedName: String = "",
    val processingPath: String = "",
    val processingItems: Map<String, AudioProcessingProgress> = emptyMap(),
    val queuedCount: Int = 0,
    val processingRevision: Long = 0L,
    val isRecording: Boolean = false,
    val recordingStartedAt: Long = 0L,
    val recording: RecordingSnapshot = RecordingSnapshot(),
    val isProcessing: Boolean = false,
    val result: RecordingResult? = null,
    val currentJobId: String = "",
    val isExporting: Boolean = false,
    val error: String = "",
    val errorSummaryRes: Int = 0,
    val serviceChecking: Boolean = true,
    val exportingRecordId: String? = null,
) {
    /**
     * A record counts as processing only while a job runs, its error is blank, and its path is in
     * processingItems or equals processingPath.
     */
    fun isProcessing(record: PendingRecord): Boolean =
        isProcessing && record.error.isBlank() && (
            processingItems.containsKey(record.path) ||
                processingPath == record.path
            )

    fun progressFor(record: PendingRecord): AudioProcessingProgress? =
        if (!isProcessing(record)) {
            null
        } else {
            // Per-path progress wins; otherwise the shared stage and progress fields are used
            // under the record's name.
            processingItems[record.path]
                ?: AudioProcessingProgress(record.name, stage, progress)
        }
}
