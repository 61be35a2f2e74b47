/*
 * A callable that asks the model to sync now, passed on as a retry handler.
 */
package cn.draridex.jiyi

internal class CardSyncPanelRetryAction(
  private val model: RecordingCardModel,
) : () -> Unit {
  override fun invoke() {
    model.syncNow()
  }
}
