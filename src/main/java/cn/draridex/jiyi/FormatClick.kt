/*
 * Sends CardAction.FORMAT to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class FormatClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.FORMAT)
    }
}
