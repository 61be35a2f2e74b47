/*
 * Pairs a rejected transcription's owner with its quota, which may be null.
 */
package cn.draridex.jiyi

data class TranscriptionQuotaRejection(
    val owner: String,
    val quota: Job.TranscriptionQuota?,
)
