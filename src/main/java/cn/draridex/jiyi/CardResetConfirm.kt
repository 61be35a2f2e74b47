/*
 * Asks confirm with the reset text, handing it a CardResetAction to run.
 */
package cn.draridex.jiyi

class CardResetConfirm(
    private val confirm: (String, () -> Unit) -> Unit,
    private val reset: String,
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() = confirm(reset, CardResetAction(model))
}
