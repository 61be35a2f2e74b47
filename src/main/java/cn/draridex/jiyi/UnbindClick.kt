/*
 * Sends CardAction.UNBIND to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class UnbindClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.UNBIND)
    }
}
