/*
 * Passes an automatic sync on or off value straight to the model.
 */
package cn.draridex.jiyi

private class CardSyncAutoSyncSetter(
  private val model: RecordingCardModel,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    model.setAutomaticSync(enabled)
  }
}
