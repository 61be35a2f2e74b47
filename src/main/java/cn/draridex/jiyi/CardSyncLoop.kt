/*
 * Drives a controller's repeated sync cycles from a coroutine.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

// Runs sync cycles every 500 ms until the scope is cancelled; failures are published, cancellation is rethrown.
internal suspend fun CoroutineScope.runCardSyncLoop(controller: CardSyncController) {
    // Suspends once up front, throwing at once if the scope is already cancelled.
    yield()
    while (isActive) {
        // Cancellation is rethrown so it ends the loop instead of being published as an error;
        // other failures wait the same delay.
        try { controller.cycle() }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            controller.publish(CardSyncPhase.ERROR, error.message.orEmpty())
        }
        delay(500)
    }
}
