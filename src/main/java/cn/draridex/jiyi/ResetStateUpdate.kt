/*
 * Clears only the transfer progress and keeps every other state field.
 */
package cn.draridex.jiyi

internal object ResetStateUpdate : (CardUiState) -> CardUiState {
    override fun invoke(it: CardUiState): CardUiState =
        it.copy(transfer = null)
}
