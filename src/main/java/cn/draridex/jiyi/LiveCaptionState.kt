/*
 * Process-wide holder of the live caption snapshot, which it publishes as a read-only StateFlow
 * and replaces whole under a lock on every change. Each recording calls reset first and keeps the
 * returned generation. Later quota calls pass that number back and are ignored once a newer reset
 * has happened. An exhausted-quota status is sticky: status and configure do nothing after it, and
 * only reset leaves that state. Segments arrive through accept and are merged by id.
 */
package cn.draridex.jiyi

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

object LiveCaptionState {
    private val mutable = MutableStateFlow(LiveCaptionSnapshot())
    val state: StateFlow<LiveCaptionSnapshot> = mutable.asStateFlow()

    /**
     * Volatile so that checkQuota, which takes no lock, reads the latest value; writes happen only
     * inside reset.
     */
    @Volatile
    var generation: Long = 0L
        private set

    @Synchronized
    fun reset(source: String, target: String, owner: String = "", checkingQuota: Boolean = false): Long {
        // Bumping first makes every earlier generation stale, so late quota results from a
        // previous recording are dropped.
        generation += 1
        mutable.value = LiveCaptionSnapshot(
            status = "connecting",
            source = source,
            target = target,
            owner = owner,
            checkingQuota = checkingQuota,
        )
        return generation
    }

    @Synchronized
    fun status(value: String) {
        val current = mutable.value
        // Once quota is exhausted, no later status can replace it or raise the notice again.
        if (current.quotaExhausted) {
            return
        }
        val exhausted = value == LIVE_QUOTA_EXHAUSTED
        mutable.value = current.copy(
            status = value,
            hasGap = current.hasGap || value == "reconnecting" || value == "unavailable",
            quotaNoticePending = exhausted,
        )
    }

    @Synchronized
    fun acknowledgeQuotaNotice(recordingGeneration: Long) {
        val value = mutable.value
        // Only the recording that owns the current generation may dismiss the notice.
        if (generation == recordingGeneration && value.quotaNoticePending) {
            mutable.value = value.copy(quotaNoticePending = false)
        }
    }

    suspend fun checkQuota(context: Context, recordingGeneration: Long) {
        // Skips the network call when a newer recording has started or no check was requested in
        // reset.
        if (generation != recordingGeneration || !state.value.checkingQuota) {
            return
        }
        val exhausted = try {
            val response = withTimeoutOrNull(3000) { AccountRepository(context).call("/subscription") }
            // Only exactly zero counts as exhausted: remainingMinutes 5 gives false, and a missing
            // key (read as -1) or a missing quota object gives false.
            response?.optJSONObject("quota")?.optInt("remainingMinutes", -1)?.let { it == 0 } ?: false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        finishQuotaCheck(recordingGeneration, exhausted)
    }

    @Synchronized
    fun finishQuotaCheck(recordingGeneration: Long, exhausted: Boolean) {
        // The request may outlast its recording, so the generation is checked again under the lock
        // before writing.
        if (generation != recordingGeneration) {
            return
        }
        val value = mutable.value
        mutable.value = value.copy(
            status = if (exhausted) LIVE_QUOTA_EXHAUSTED else value.status,
            checkingQuota = false,
        )
    }

    @Synchronized
    fun configure(options: LiveCaptionOptions) {
        val value = mutable.value
        if (value.quotaExhausted) {
            return
        }
        // A new non-empty target language blanks existing translations so they will be translated
        // again; an empty target keeps them.
        val segments = if (value.target != options.target && options.target.isNotEmpty()) {
            value.segments.map { it.copy(translation = "", translationStatus = "none") }
        } else {
            value.segments
        }
        mutable.value = value.copy(
            segments = segments,
            status = if (options.enabled) "connecting" else "disabled",
            source = options.source,
            target = options.target,
        )
    }

    @Synchronized
    fun accept(segment: LiveSegment) {
        // Reads and writes under the lock, so concurrent segments are not lost between the read
        // and the copy.
        mutable.value = mutable.value.copy(segments = mergeLiveSegment(mutable.value.segments, segment))
    }
}
