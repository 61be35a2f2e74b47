/*
 * Suspends until the given disconnect signal is completed.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitDisconnected(disconnected: CompletableDeferred<Unit>) {
    disconnected.await()
}
