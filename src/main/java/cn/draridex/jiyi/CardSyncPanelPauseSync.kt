/*
 * Click handler that forwards to the model's pauseSync with no arguments.
 */
package cn.draridex.jiyi

internal class CardSyncPanelPauseSync(
    private val model: RecordingCardModel,
) : () -> Unit {
    override fun invoke() {
        model.pauseSync()
    }
}
