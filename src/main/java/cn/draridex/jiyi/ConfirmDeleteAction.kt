/*
 * Hides the menu, then gives the confirm callback the prompt text and a DeleteEntryAction, so the
 * model is only touched when that callback runs it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(
    private val confirm: (String, () -> Unit) -> Unit,
    private val delete: String,
    private val menu: MutableState<Boolean>,
    private val model: RecordingCardModel,
    private val entry: CardFile,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        confirm(delete, DeleteEntryAction(model, entry))
    }
}
