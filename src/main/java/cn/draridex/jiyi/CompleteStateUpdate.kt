/*
 * Builds a card state with progress cleared, the status text emptied, and the completed-download
 * string resource as both progress text and resource id.
 */
package cn.draridex.jiyi

internal class CompleteStateUpdate(private val controller: CardManualTransferController) : (CardUiState) -> CardUiState {
    override fun invoke(it: CardUiState): CardUiState =
        it.copy(
            transfer = null,
            message = controller.text(R.string.card_download_complete, emptyArray()),
            wifiStage = "",
            messageRes = R.string.card_download_complete,
        )
}
