/*
 * Regenerates speaker personalities for stored history entries that await migration. It fetches
 * pending batches from the repository and stores each generated result until none remain. The
 * account's scoped name is captured at construction and checked again before and after every
 * generation, so work stops instead of writing into a different signed-in account. A batch with
 * failures waits with a doubling delay before the next fetch.
 */
package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlin.math.min

internal class PersonalityUpgradeMigration(
    private val context: Context,
    private val repository: HistoryRepository,
    private val generate: suspend (PersonalityMigrationSource) -> List<SpeakerPersonality> = {
            source ->
        RecorderApi(context, authToken = AccountSession.read(context)?.optString("token"))
            .generatePersonalities(source.result.transcript, source.language)
    },
    private val retryWait: suspend (Long) -> Unit = { delay(it) },
) {
    private val owner = AccountSession.scopedName(context, "recorder-history")

    private fun sameAccount() =
        owner == AccountSession.scopedName(context, "recorder-history")

    suspend fun run() {
        var retryDelay = 30_000L
        // Ends when the account changes or sign-in is gone; the body also returns on an empty
        // batch or an auth error.
        while (sameAccount() && AccountSession.read(context) != null) {
            val retry =
                try {
                    val batch = repository.personalityMigrationPending()
                    if (batch.isEmpty()) return
                    var batchFailed = false
                    for (source in batch) {
                        if (!sameAccount()) return
                        try {
                            val personalities = generate(source)
                            // The account may have switched while generation was suspended, so the
                            // result is dropped.
                            if (!sameAccount()) return
                            if (!repository.completePersonalityMigration(source, personalities)) {
                                batchFailed = true
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: RecorderApiException) {
                            when {
                                // Unauthorized or forbidden ends the migration instead of backing
                                // off.
                                error.statusCode == 401 || error.statusCode == 403 -> return
                                // Rate limited: stop this batch and wait before retrying.
                                error.statusCode == 429 -> {
                                    batchFailed = true
                                    break
                                }
                                else -> batchFailed = true
                            }
                        } catch (_: Exception) {
                            batchFailed = true
                        }
                    }
                    batchFailed
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A failure outside a single source, such as fetching the batch, also counts
                    // as a retry.
                    true
                }
            // A batch with no failures fetches the next one at once, and the delay is not reset.
            if (!retry) continue
            retryWait(retryDelay)
            // The delay doubles up to five minutes: 30s, 60s, 120s, 240s, then 300s from then on.
            retryDelay = min(retryDelay * 2, 300_000L)
        }
    }
}
