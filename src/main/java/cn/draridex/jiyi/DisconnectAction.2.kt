package cn.draridex.jiyi

/**
 * Delegates straight to model.disconnect, with no confirmation step of its own.
 */
internal class DisconnectAction(
    private val model: RecordingCardModel,
) : () -> Unit {
    override fun invoke() {
        model.disconnect()
    }
}
