/*
 * Forwards a message and the action to confirm to askConfirm, using the shared nullable
 * message-and-action pair state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AskConfirmFromConnection(
    private val confirmState: MutableState<Pair<String, () -> Unit>?>,
) : (String, () -> Unit) -> Unit {
    override fun invoke(message: String, action: () -> Unit) {
        askConfirm(confirmState, message, action)
    }
}
