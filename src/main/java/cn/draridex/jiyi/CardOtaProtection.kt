/*
 * Declares a closeable guard that is fed OTA UI state and can be suspended on.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

interface CardOtaProtection : AutoCloseable {
    fun update(state: CardOtaUi)
    fun checkActive()
    suspend fun awaitLoss()
}

/*
 * Runs an operation while racing it against the lease's loss signal, failing with CardOtaFailure
 * if loss wins; the lease is closed on every exit path, success or error.
 */
/**
 * Acquires a protection lease and runs [operation] under it. The operation is
 * aborted with [CardOtaFailure] as soon as the lease reports loss, and the lease
 * is always closed afterwards.
 */
suspend fun <T> withCardOtaProtection(
    acquire: suspend () -> CardOtaProtection,
    operation: suspend (CardOtaProtection) -> T,
): T {
    val lease = acquire()
    val result = try {
        lease.checkActive()
        coroutineScope {
            val loss = async { lease.awaitLoss() }
            val task = async {
                // Checked again inside the child, so a lease lost before the task starts fails
                // before the operation runs.
                lease.checkActive()
                operation(lease)
            }
            val result = try {
                // Whichever deferred completes first decides the result; an exception from the
                // task comes out through onAwait.
                select<T> {
                    loss.onAwait { throw CardOtaFailure("protection") }
                    task.onAwait { it }
                }
            } catch (error: Throwable) {
                task.cancel()
                loss.cancel()
                throw error
            }
            // Cancels the losing child, because coroutineScope would otherwise wait on awaitLoss
            // indefinitely.
            task.cancel()
            loss.cancel()
            result
        }
    } catch (error: Throwable) {
        lease.close()
        throw error
    }
    lease.close()
    return result
}
