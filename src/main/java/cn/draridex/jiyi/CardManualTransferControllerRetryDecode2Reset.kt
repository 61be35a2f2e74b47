/*
 * Clears only the decoding flag and leaves the error and message as they are.
 */
package cn.draridex.jiyi

internal object CardManualTransferControllerRetryDecode2Reset : (CardUiState) -> CardUiState {
    override fun invoke(current: CardUiState) = current.copy(
        busy = false,
    )
}
