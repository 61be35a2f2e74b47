/*
 * Click handler that hides the menu, then hands this sync item to the model's synchronizer for
 * preparation.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class PrepareSyncAction(
    private val model: RecordingCardModel,
    private val item: CardSyncItem,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        model.synchronizer.prepare(item)
    }
}
