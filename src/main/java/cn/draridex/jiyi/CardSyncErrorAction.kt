/*
 * Turns the current card sync error into a retryable failure notice and hands it to the shared
 * recorder feedback display.
 */
package cn.draridex.jiyi

import android.content.Context

private class CardSyncErrorAction(
  private val sync: CardSyncUi,
  private val context: Context,
  private val model: RecordingCardModel,
) : () -> Unit {
  override fun invoke() {
    RecorderFeedback.show(
      RecorderFailure(
        "card-sync",
        sync.error.ifBlank { context.getString(R.string.card_sync_error) },
        context.getString(R.string.card_sync_error),
        context.getString(R.string.card_sync_retry),
        model::syncNow,
      ),
    )
  }
}
