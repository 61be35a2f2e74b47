/*
 * Callable that sends a RESET action to the given recording card model.
 */
package cn.draridex.jiyi

class CardResetAction(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.RESET)
    }
}
