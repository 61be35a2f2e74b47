/*
 * Sends CardAction.BIND_INFO to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class BindInfoClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.BIND_INFO)
    }
}
