package cn.draridex.jiyi

/**
 * Card-level disconnect callback; it does the same as AlbetoDeviceDisconnectAction.
 */
internal class CardDisconnectAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.disconnect()
    }

}
