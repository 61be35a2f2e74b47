/*
 * Waits one second, then calls verifyUnbind only if an unbind is still pending.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.delay

private suspend fun RecordingCardModel.verifyUnbindAfterDelay() {
    delay(1_000)
    if (state.value.unbindPending) verifyUnbind()
}
