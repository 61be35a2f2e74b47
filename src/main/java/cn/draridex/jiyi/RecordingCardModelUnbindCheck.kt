/*
 * Waits one second, then verifies the unbind only if it is still pending.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.delay

internal suspend fun RecordingCardModel.checkUnbindAfterDelay() {
    delay(1000)
    if (state.value.unbindPending) verifyUnbind()
}
