/*
 * Flags the current transfer as preparing; a missing transfer stays null.
 */
package cn.draridex.jiyi

internal object DownloadCompleteUpdate : (CardUiState) -> CardUiState { override fun invoke(value: CardUiState) = value.copy(transfer = value.transfer?.copy(preparing = true)) }
