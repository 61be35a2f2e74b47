/*
 * Keeps a timed log of connection steps: begin() resets the log and start time, step() sets the
 * current stage and logs it, event() only logs, and snapshot() renders the stage, elapsed
 * milliseconds and the log.
 */
package cn.draridex.jiyi

import kotlin.collections.ArrayDeque

class CardConnectionTrace(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private var startedAt = 0L
    private val events = ArrayDeque<String>()

    var stage: String = "idle"
        private set

    fun begin() {
        events.clear()
        startedAt = clock()
        step("transport.connect")
    }

    fun step(value: String) {
        stage = value
        event(value)
    }

    fun event(value: String) {
        events.addLast("${(clock() - startedAt).coerceAtLeast(0)}ms $value")
        // Only the newest 20 entries are kept, so older steps drop out of snapshots.
        while (events.size > 20) events.removeFirst()
    }

    fun snapshot() =
        buildString {
            append("stage=").append(stage).append('\n')
            append("elapsed_ms=").append((clock() - startedAt).coerceAtLeast(0)).append('\n')
            append(events.joinToString("\n"))
        }
}
