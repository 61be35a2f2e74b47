/*
 * Wraps the recording card model so that calling this object starts a sync right away.
 */
package cn.draridex.jiyi

private class CardSyncPanelSyncNowAction(
  private val model: RecordingCardModel,
) : () -> Unit {
  override fun invoke() {
    model.syncNow()
  }
}
