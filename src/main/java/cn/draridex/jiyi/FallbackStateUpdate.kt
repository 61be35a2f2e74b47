/*
 * Sets the status text to the fallback string and keeps everything else.
 */
package cn.draridex.jiyi

internal class FallbackStateUpdate(private val controller: CardManualTransferController) : (CardUiState) -> CardUiState {
    override fun invoke(it: CardUiState): CardUiState =
        it.copy(wifiStage = controller.text(R.string.card_fallback, emptyArray()))
}
