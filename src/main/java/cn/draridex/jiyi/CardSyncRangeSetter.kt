/*
 * Sets the model's sync range from an index into cardSyncRangeOptions; the index must be in
 * bounds.
 */
package cn.draridex.jiyi

private class CardSyncRangeSetter(
  private val model: RecordingCardModel,
) : (Int) -> Unit {
  override fun invoke(index: Int) {
    model.setSyncRange(cardSyncRangeOptions[index])
  }
}
