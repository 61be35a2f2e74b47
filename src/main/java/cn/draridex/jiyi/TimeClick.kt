/*
 * Sends CardAction.TIME to the model when invoked, with no argument.
 */
package cn.draridex.jiyi

internal class TimeClick(
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.TIME)
    }
}
