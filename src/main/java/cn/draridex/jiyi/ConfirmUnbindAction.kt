/*
 * Asks for confirmation before unbinding by passing unbindTitle and an UnbindAction to askConfirm.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ConfirmUnbindAction(
    private val unbindTitle: String,
    private val model: RecordingCardModel,
    private val unbind: () -> Unit,
    private val cardState: State<CardUiState>,
    private val confirmState: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // UnbindAction reads the connection state when it runs, after confirmation, not when the
        // prompt is raised.
        askConfirm(confirmState, unbindTitle, UnbindAction(model, unbind, cardState))
    }
}
