/*
 * Invoking passes the bind label and a BindClick to confirm instead of binding directly.
 */
package cn.draridex.jiyi

internal class ConfirmBindClick(
    private val confirm: (String, () -> Unit) -> Unit,
    private val bind: String,
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        confirm(bind, BindClick(model))
    }
}
