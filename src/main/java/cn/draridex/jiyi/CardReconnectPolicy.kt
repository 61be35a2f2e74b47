/*
 * Spaces reconnect attempts by a growing delay table. Foreground attempts ignore exhaustion, but
 * not the wait or a stop.
 */
package cn.draridex.jiyi

internal class CardReconnectPolicy {
    private var attempts = 0
    private var nextAtMs = 0L
    private var stopped = false
    val exhausted get() = attempts >= delays.size

    fun canAttempt(now: Long, foreground: Boolean = false) =
        !stopped && (foreground || !exhausted) && now >= nextAtMs

    fun attempted(now: Long, foreground: Boolean = false) {
        check(canAttempt(now, foreground))
        // The index clamps, so foreground retries past the table wait 60 s each.
        nextAtMs = now + delays[attempts.coerceAtMost(delays.lastIndex)]
        attempts = (attempts + 1).coerceAtMost(delays.size)
    }

    /**
     * Pushes the next attempt at least 2 s out, never shortening a longer wait.
     */
    fun disconnected(now: Long) { nextAtMs = maxOf(nextAtMs, now + 2_000L) }

    fun reset() { attempts = 0; nextAtMs = 0L; stopped = false }

    /**
     * Blocks every attempt until reset.
     */
    fun stop() { stopped = true; attempts = delays.size }

    private companion object {
        val delays = longArrayOf(2_000, 5_000, 10_000, 20_000, 30_000, 60_000)
    }
}
