/*
 * Closes the menu, then asks the model's synchronizer to prepare the non-null sync item it holds.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CardRecentFilesPrepareSync(
    private val model: RecordingCardModel,
    private val item: CardSyncItem,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        model.synchronizer.prepare(item)
    }
}
