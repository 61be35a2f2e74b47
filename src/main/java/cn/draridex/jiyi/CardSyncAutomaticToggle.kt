/*
 * Adapts the recording card model into a Boolean callback that switches automatic sync on or off.
 */
package cn.draridex.jiyi

private class CardSyncAutomaticToggle(private val model: RecordingCardModel) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = model.setAutomaticSync(enabled)
}
