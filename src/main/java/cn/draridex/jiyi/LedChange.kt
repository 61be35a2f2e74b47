/*
 * Forwards the received Int to the model together with CardAction.LED.
 */
package cn.draridex.jiyi

internal class LedChange(
    private val model: RecordingCardModel
) : (Int) -> Unit {
    override fun invoke(context: Int) {
        model.action(CardAction.LED, context)
    }
}
