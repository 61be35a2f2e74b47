/*
 * Sends CardAction.BIND to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class BindClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.BIND)
    }
}
