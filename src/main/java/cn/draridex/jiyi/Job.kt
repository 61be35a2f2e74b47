/*
 * Job holds a processing job parsed from a JSON object: status, stage, progress, an optional
 * recording result, error details, slice counts and an optional transcription quota. fromJson
 * reads every key leniently, so a missing key becomes an empty string, zero, false or null instead
 * of throwing.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class Job(
    val id: String,
    val status: String,
    val stage: String,
    val progress: Double,
    val result: RecordingResult?,
    val error: String,
    val canResume: Boolean = false,
    val errorCode: String = "",
    val completedSlices: Int = 0,
    val totalSlices: Int = 0,
    val quota: TranscriptionQuota? = null
) {
    /**
     * True only for an error status whose code is ASR_NO_SPEECH, or, when the code is blank, whose
     * message exactly matches the fixed English text.
     */
    internal val hasNoSpeech: Boolean
        get() = status == "error" && (
            errorCode == "ASR_NO_SPEECH" ||
                errorCode.isBlank() && error == "No speech was recognized in this recording"
            )

    data class TranscriptionQuota(
        val remainingMinutes: Int,
        val limitMinutes: Int
    ) {
        companion object {
            internal fun fromJson(json: JSONObject): TranscriptionQuota? {
                val remaining = json.optInt("remainingMinutes", -1)
                val limit = json.optInt("limitMinutes", -1)
                // Missing keys default to -1, so a quota exists only when both minute counts are
                // present and non-negative.
                return if (remaining >= 0 && limit >= 0) TranscriptionQuota(remaining, limit) else null
            }
        }
    }

    companion object {
        /**
         * Slice counts come from a nested processing object and stay 0 when it is absent.
         */
        fun fromJson(json: JSONObject): Job =
            Job(
                id = json.optString("id"),
                status = json.optString("status"),
                stage = json.optString("stage"),
                progress = json.optDouble("progress", 0.0),
                result = json.optJSONObject("result")?.let { RecordingResult.fromJson(it) },
                error = json.optString("error"),
                canResume = json.optBoolean("canResume"),
                errorCode = json.optString("errorCode"),
                completedSlices = json.optJSONObject("processing")?.optInt("completedSlices") ?: 0,
                totalSlices = json.optJSONObject("processing")?.optInt("totalSlices") ?: 0,
                quota = json.optJSONObject("quota")?.let { TranscriptionQuota.fromJson(it) }
            )
    }
}
