/*
 * Returns a UI state copy with transfer cleared to null.
 */
package cn.draridex.jiyi

private object CardSyncUiReset : (CardUiState) -> CardUiState {
    override fun invoke(it: CardUiState): CardUiState = it.copy(
        transfer = null
    )
}
