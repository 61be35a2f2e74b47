/*
 * Sends a DELETE action naming the given entry to the recording card model.
 */
package cn.draridex.jiyi

internal class CardRecentFilesDelete(
    private val model: RecordingCardModel,
    private val entry: CardFile,
) : () -> Unit {
    override fun invoke() {
        model.action(CardAction.DELETE, name = entry.name)
    }
}
