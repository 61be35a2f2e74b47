/*
 * Resets the state for a new capture: clears the error, zeroes the byte count and drops the
 * previous file.
 */
package cn.draridex.jiyi

internal object CardManualTransferControllerStartCapture : (CardUiState) -> CardUiState {
    override fun invoke(current: CardUiState) = current.copy(
        error = "",
        capturing = true,
        streamBytes = 0L,
        lastCapturedFile = null,
    )
}
