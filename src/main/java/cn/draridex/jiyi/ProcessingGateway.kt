/*
 * Defines the gateway for transcription work as a chain of upload overloads, each default dropping
 * one argument and calling the next simpler one, so an implementation need only supply
 * upload(file) and job(id).
 */
package cn.draridex.jiyi

import java.io.File

internal interface ProcessingGateway {
    suspend fun checkTranscriptionQuota() {}
    suspend fun upload(file: File): Job
    suspend fun upload(file: File, language: String): Job = upload(file)
    suspend fun upload(file: File, language: String, customSubtitle: String): Job = upload(file, language)
    suspend fun upload(file: File, item: PendingRecord): Job = upload(file, item.transcriptionLanguage, item.customSubtitle)

    suspend fun upload(file: File, item: PendingRecord, progress: suspend (Long, Long) -> Unit): Job = upload(file, item)

    suspend fun job(id: String): Job
    suspend fun retryJob(id: String, allowUncertain: Boolean, retryKey: String): Job = job(id)
}
