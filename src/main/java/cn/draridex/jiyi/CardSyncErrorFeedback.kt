/*
 * When invoked, shows a card sync failure through recorder feedback, with resource strings for the
 * fallback message and retry label, and a retry action that syncs the model again.
 */
package cn.draridex.jiyi

import android.content.Context

private class CardSyncErrorFeedback(
  private val sync: CardSyncUi,
  private val context: Context,
  private val model: RecordingCardModel,
) : () -> Unit {
  override fun invoke() {
    RecorderFeedback.show(
      RecorderFailure(
        action = "card-sync",
        error = sync.error,
        fallback = context.getString(R.string.card_sync_error),
        retryLabel = context.getString(R.string.card_sync_retry),
        onRetry = CardSyncPanelRetryAction(model),
      ),
    )
  }
}
