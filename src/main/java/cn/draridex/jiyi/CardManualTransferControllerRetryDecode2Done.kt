/*
 * Builds the state after a retry decode finishes, setting both the localized completion text and
 * its resource id.
 */
package cn.draridex.jiyi

internal class CardManualTransferControllerRetryDecode2Done(
    private val controller: CardManualTransferController,
) : (CardUiState) -> CardUiState {
    override fun invoke(current: CardUiState) = current.copy(
        message = controller.text(R.string.card_download_complete, emptyArray()),
        messageRes = R.string.card_download_complete,
    )
}
