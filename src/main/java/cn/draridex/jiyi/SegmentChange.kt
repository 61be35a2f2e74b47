/*
 * Forwards the received Int to the model together with CardAction.SEGMENT.
 */
package cn.draridex.jiyi

internal class SegmentChange(
    private val model: RecordingCardModel
) : (Int) -> Unit {
    override fun invoke(context: Int) {
        model.action(CardAction.SEGMENT, context)
    }
}
