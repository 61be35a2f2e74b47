/*
 * Marks the state as decoding for a retry and clears any earlier error text.
 */
package cn.draridex.jiyi

internal object CardManualTransferControllerRetryDecode : (CardUiState) -> CardUiState {
    override fun invoke(current: CardUiState): CardUiState =
        current.copy(
            busy = true,
            error = "",
        )
}
