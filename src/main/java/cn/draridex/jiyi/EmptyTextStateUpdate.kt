/*
 * Clears the transfer progress and the status text together.
 */
package cn.draridex.jiyi

internal object EmptyTextStateUpdate : (CardUiState) -> CardUiState {
    override fun invoke(it: CardUiState): CardUiState =
        it.copy(transfer = null, wifiStage = "")
}
