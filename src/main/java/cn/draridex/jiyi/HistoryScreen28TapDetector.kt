/*
 * Waits for taps in the given pointer input scope. Each tap adds one to the title-edit dismiss
 * counter and the selection-reset counter. The call suspends while tap detection runs.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class HistoryScreen28TapDetector(
    private val dismissTitleEdit: MutableState<Int>,
    private val selectionResetKey: MutableState<Int>,
) {
    internal suspend fun detect(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = HistoryScreen28TapState(dismissTitleEdit, selectionResetKey),
        )
    }
}
