/*
 * Models one pending recording as an immutable value whose defaults let a record be built from
 * just a path and name, while getters derive its transcription state from the confirmation flag,
 * error text and error code.
 */
package cn.draridex.jiyi

data class PendingRecord(
    val path: String,
    val name: String,
    val marks: List<Long> = emptyList(),
    val jobId: String = "",
    val error: String = "",
    val startedAt: Long = 0L,
    val durationMs: Long = -1L,
    val category: RecordingCategory = RecordingCategory.OTHER,
    // 拼接前的各分段路径。
    val sourcePaths: List<String> = emptyList(),
    val preserveCategory: Boolean = false,
    // 转写需用户确认后才排队；缺省视为已确认。
    val transcriptionLanguage: String = "",
    val transcriptionConfirmed: Boolean = true,
    val confirmationPending: Boolean = false,
    val customSubtitle: String = "",
    val backupId: String = "",
    val recipe: RecordingRecipe = RecordingRecipe(),
    val deletedAt: Long = 0L,
    val retryRequested: Boolean = false,
    val errorCode: String = "",
    val retryKey: String = "",
    val mediaUrl: String = "",
    val mediaImportKey: String = "",
    // 用户已关闭转写提醒。
    val transcriptionPinDismissed: Boolean = false,
    // 额度不足而停止转写。
    val transcriptionQuotaBlocked: Boolean = false
) {
    /**
     * Matches only this exact code string, so any other errorCode leaves it false.
     */
    internal val hasNoSpeech: Boolean get() = errorCode == "ASR_NO_SPEECH"
    /**
     * Blank error text counts as no error, and a confirmed record with the no-speech code is still
     * not queued.
     */
    internal val isTranscriptionQueued: Boolean get() = transcriptionConfirmed && error.isBlank() && !hasNoSpeech
    /**
     * Requires that the record is not queued, not no-speech and not already dismissed.
     */
    internal val canDismissTranscriptionPin: Boolean get() = !isTranscriptionQueued && !hasNoSpeech && !transcriptionPinDismissed
}
