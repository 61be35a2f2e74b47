/*
 * Forwards the received Int to the model together with CardAction.SCREEN.
 */
package cn.draridex.jiyi

internal class ScreenChange(
    private val model: RecordingCardModel
) : (Int) -> Unit {
    override fun invoke(context: Int) {
        model.action(CardAction.SCREEN, context)
    }
}
