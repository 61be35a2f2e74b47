/*
 * Renders the confirm button through Action, passing its role and false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

@Composable
internal fun RecorderDialogActionsConfirm(
    confirmRole: RecorderActionRole,
    confirmButton: @Composable () -> Unit
) {
    Action(confirmRole, false, confirmButton)
}
