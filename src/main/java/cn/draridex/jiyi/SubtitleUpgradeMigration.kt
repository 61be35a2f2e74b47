/*
 * Backfills subtitles for every record the repository reports as pending, looping until none
 * remain or the scoped account name changes. Each pass stores either an empty marker or a
 * generated subtitle per record. A failed pass waits with a doubling backoff before the list is
 * fetched again.
 */
package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class SubtitleUpgradeMigration(
    private val context: Context,
    private val repository: HistoryRepository,
    private val generate: suspend (HistoryRecord) -> String = { record ->
        RecorderApi(context).generateSubtitle(record, AppLanguage.resultLanguage(context))
    },
    private val retryWait: suspend (Long) -> Unit = { delay(it) },
) {
    // Captured once at construction, so sameAccount stops the run if the scoped name differs
    // later.
    private val owner = AccountSession.scopedName(context, "recorder-history")
    private fun sameAccount() = owner == AccountSession.scopedName(context, "recorder-history")

    suspend fun run() {
        RecordTitlePreference.applyUpgradeDefault(context)
        var pauseMs = 30_000L
        while (sameAccount()) {
            var retry = false
            try {
                val pending = repository.subtitleMigrationPending()
                if (pending.isEmpty()) return
                pending.forEach {
                    // Checked before and after generate so a result is never stored under a
                    // different account.
                    if (!sameAccount()) return
                    val content = it.result
                    // Records without any content are completed with an empty subtitle instead of generating one.
                    val marker = if (content.summary.isBlank() && content.transcript.isBlank() &&
                        content.keyPoints.isEmpty() && insightText(content).isBlank()
                    ) "" else generate(it)
                    if (!sameAccount()) return
                    if (!repository.completeSubtitleMigration(it, marker)) retry = true
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the run instead of being treated as a retryable
                // failure.
                throw error
            } catch (_: Exception) {
                retry = true
            }
            if (!retry) pauseMs = 30_000L else {
                retryWait(pauseMs)
                // The waits go 30s, 60s, 120s, 240s, then stay at 300s, and any pass without
                // failures resets the wait to 30s.
                pauseMs = (pauseMs * 2).coerceAtMost(300_000L)
            }
        }
    }
}
