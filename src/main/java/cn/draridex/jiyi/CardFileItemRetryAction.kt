/*
 * No-argument action that asks the model to decode the item's file again.
 */
package cn.draridex.jiyi

internal class CardFileItemRetryAction(
    private val model: RecordingCardModel,
    private val item: CardLocalFile
) : () -> Unit {
    override fun invoke() {
        model.retryDecode(item.file)
    }
}
