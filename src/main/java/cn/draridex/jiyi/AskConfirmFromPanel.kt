/*
 * Forwards a message and the action to confirm from the panel to askConfirm, using the shared
 * nullable pair state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AskConfirmFromPanel(
    private val confirmState: MutableState<Pair<String, () -> Unit>?>,
) : (String, () -> Unit) -> Unit {
    override fun invoke(message: String, action: () -> Unit) {
        askConfirm(confirmState, message, action)
    }
}
