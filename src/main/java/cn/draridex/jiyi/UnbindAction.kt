package cn.draridex.jiyi

import androidx.compose.runtime.State

// Unbinds through the model while connected, otherwise falls back to the given callback.
internal class UnbindAction(
    private val model: RecordingCardModel,
    private val unbind: () -> Unit,
    private val cardState: State<CardUiState>,
) : () -> Unit {
    override fun invoke() {
        // Connection is checked when the action runs, not when it was built.
        if (cardUiState(cardState).connected) model.unbindDevice() else unbind()
    }
}
