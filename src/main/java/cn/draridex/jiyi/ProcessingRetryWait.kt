/*
 * Suspends a caller per path until a timeout or an external wake-up, keeping one waiter per path
 * in a shared map that await fills and clears and retryNow signals.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class ProcessingRetryWait {
    private val waiting = LinkedHashMap<String, Channel<Unit>>()

    // Suspends until the timeout elapses or retryNow(path) is called, whichever comes first.
    suspend fun await(path: String, timeoutMs: Long, onWaiting: () -> Unit) {
        // Conflated, so a retryNow arriving before receive still wakes the waiter.
        val signal = Channel<Unit>(Channel.CONFLATED)
        // A second concurrent await on one path throws IllegalStateException.
        check(path !in waiting)
        waiting[path] = signal
        try {
            onWaiting()
            withTimeoutOrNull(timeoutMs) { signal.receive() }
        } finally {
            waiting.remove(path)
            signal.close()
        }
    }

    fun retryNow(path: String): Boolean {
        // False when no one waits on path.
        return waiting[path]?.trySend(Unit)?.isSuccess == true
    }
}
