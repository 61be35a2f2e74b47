/*
 * Closes the menu, then hands the prompt text and a deferred delete action to the confirm
 * callback, so deletion happens only if that callback runs it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesDeleteConfirm(
    private val confirm: (String, () -> Unit) -> Unit,
    private val delete: String,
    private val menu: MutableState<Boolean>,
    private val model: RecordingCardModel,
    private val entry: CardFile,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        confirm(delete, CardRecentFilesDelete(model, entry))
    }
}
