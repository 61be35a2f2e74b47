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
        owner = "card-sync",
        detail = sync.error,
        summary = context.getString(R.string.card_sync_error),
        actionLabel = context.getString(R.string.card_sync_retry),
        action = CardSyncPanelRetryAction(model),
      ),
    )
  }
}
