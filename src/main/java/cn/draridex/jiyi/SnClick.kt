/*
 * Sends CardAction.SN to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class SnClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.SN)
    }
}
