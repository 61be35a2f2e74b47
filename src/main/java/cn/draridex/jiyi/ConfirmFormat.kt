/*
 * Invoking passes the format label and a FormatClick to confirm instead of formatting directly.
 */
package cn.draridex.jiyi

internal class ConfirmFormat(
    private val confirm: (String, () -> Unit) -> Unit,
    private val format: String,
    private val model: RecordingCardModel
) : () -> Unit {
    override fun invoke() {
        confirm(format, FormatClick(model))
    }
}
