/*
 * Tracks a one-way protection lifecycle: confirm marks it active and releases waiters, and end
 * ends it for good and signals loss; both hold the lock, so confirm after end returns false.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CompletableDeferred

class CardOtaProtectionState {
    @Volatile private var active = false
    @Volatile private var ended = false

    private val ready = CompletableDeferred<Unit>()
    private val lost = CompletableDeferred<Unit>()

    fun confirm(): Boolean {
        synchronized(this) {
            if (ended) return false
            active = true
            ready.complete(Unit)
            return true
        }
    }

    fun end() {
        synchronized(this) {
            ended = true
            active = false
            // Fails pending awaitReady calls; has no effect if confirm already completed ready.
            ready.completeExceptionally(CardOtaFailure("protection"))
            lost.complete(Unit)
        }
    }

    fun checkActive() {
        if (!active || ended) throw CardOtaFailure("protection")
    }

    suspend fun awaitReady() {
        ready.await()
        // Checked again because end may have run after ready completed.
        checkActive()
    }

    suspend fun awaitLoss() {
        lost.await()
    }
}
