/*
 * Returns a copy of the UI state with sync progress set to zero and every other field unchanged.
 */
package cn.draridex.jiyi

object ResetCardUiState : (CardUiState) -> CardUiState {
    override fun invoke(state: CardUiState): CardUiState = state.copy(sync = state.sync.copy(progress = 0))
}
