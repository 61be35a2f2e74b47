/*
 * Invoking passes the unbind label and an UnbindClick to confirm instead of unbinding directly.
 */
package cn.draridex.jiyi

internal class ConfirmUnbindClick(
    private val confirm: (String, () -> Unit) -> Unit,
    private val unbind: String,
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        confirm(unbind, UnbindClick(model))
    }
}
