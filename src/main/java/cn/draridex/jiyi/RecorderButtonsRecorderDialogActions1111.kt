/*
 * A composable callable that draws the confirm button through Action with its role and false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

// Confirm slot of RecorderDialogActions.
private class RecorderButtonsRecorderDialogActions1111(private val confirmRole: RecorderActionRole, private val confirmButton: @Composable () -> Unit) {
    @Composable operator fun invoke() {
        Action(confirmRole, false, confirmButton)
    }
}
