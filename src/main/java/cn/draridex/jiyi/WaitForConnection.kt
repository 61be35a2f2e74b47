/*
 * Suspends in 250 ms steps until state reports connected, and never times out.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.delay

internal class WaitForConnection(private val controller: CardManualTransferController) {
    // Polls until the card reports a connection again.
    suspend fun run() {
        while (!controller.state().connected) delay(250L)
    }
}
