/*
 * An API failure that keeps the HTTP status, an optional transcription quota and a server error
 * code.
 */
package cn.draridex.jiyi

class RecorderApiException(
    message: String,
    val statusCode: Int = 0,
    val transcriptionQuota: Job.TranscriptionQuota? = null,
    val code: String = ""
) : Exception(message) {
    /**
     * Only status 422 with that exact code counts as a content refusal.
     */
    internal val isContentRefusal: Boolean
        get() = statusCode == 422 && code == "CONTENT_POLICY_BLOCKED"
}
