/*
 * Builds the live gateway: one RecorderApi and one AccountRepository are created per create call
 * and captured by an anonymous implementation that overrides every overload, so no argument is
 * dropped. Each upload turns speaker diarization and the common prefix on and reads the result
 * language from AppLanguage at call time. The quota check goes to the account service, while
 * uploads, job lookups and retries go to RecorderApi.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File

internal object ProcessingGatewayFactory {
    var testGateway: ProcessingGateway? = null

    fun create(context: Context): ProcessingGateway = run {
        val api = RecorderApi(context)
        val account = AccountRepository(context)
        object : ProcessingGateway {
            override suspend fun checkTranscriptionQuota() {
                val subscription = account.call("/subscription").optJSONObject("quota")
                // A subscription response without a quota object becomes AccountException
                // SERVER_ERROR; a remainingMinutes of 0 throws QUOTA_EXCEEDED with status 402 and
                // carries the parsed quota.
                val quota = subscription?.let { Job.TranscriptionQuota.fromJson(it) }
                    ?: throw AccountException("SERVER_ERROR")
                if (quota.remainingMinutes == 0) {
                    throw RecorderApiException("QUOTA_EXCEEDED", 402, quota)
                }
            }
            // Forwards with an empty language string.
            override suspend fun upload(file: File) = upload(file, "")
            override suspend fun upload(file: File, language: String) = api.upload(file, language, true, true, AppLanguage.resultLanguage(context))
            override suspend fun upload(file: File, language: String, customSubtitle: String) = api.upload(
                file = file,
                language = language,
                speakerInfo = true,
                ddc = true,
                resultLanguage = AppLanguage.resultLanguage(context),
                customSubtitle = customSubtitle
            )

            override suspend fun upload(file: File, item: PendingRecord) =
                api.upload(file, item.transcriptionLanguage, true, true, AppLanguage.resultLanguage(context), item.customSubtitle, item.recipe)

            // Only this overload also sends the record's name, the progress callback and the
            // record's backupId as the idempotency key.
            override suspend fun upload(file: File, item: PendingRecord, progress: suspend (Long, Long) -> Unit) =
                api.upload(
                    file = file,
                    language = item.transcriptionLanguage,
                    speakerInfo = true,
                    ddc = true,
                    resultLanguage = AppLanguage.resultLanguage(context),
                    customSubtitle = item.customSubtitle,
                    recipe = item.recipe,
                    originalName = item.name,
                    progress = progress,
                    uploadIdentity = item.backupId
                )

            override suspend fun job(id: String) = api.job(id)

            override suspend fun retryJob(id: String, allowUncertain: Boolean, retryKey: String) =
                api.retryJob(id, allowUncertain, retryKey)
        }
    }
}
