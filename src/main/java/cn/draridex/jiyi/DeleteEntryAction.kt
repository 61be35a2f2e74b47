/*
 * Deferred click handler that sends a DELETE action for the entry's name to the model.
 */
package cn.draridex.jiyi

internal class DeleteEntryAction(
    private val model: RecordingCardModel,
    private val entry: CardFile,
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.DELETE, name = entry.name)
    }
}
