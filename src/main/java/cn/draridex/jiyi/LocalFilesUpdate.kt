/*
 * State reducer that swaps in the given list as CardUiState's files.
 */
package cn.draridex.jiyi

internal class LocalFilesUpdate(private val files: List<CardLocalFile>) : (CardUiState) -> CardUiState {
    override fun invoke(state: CardUiState): CardUiState = state.copy(local = files)
}
