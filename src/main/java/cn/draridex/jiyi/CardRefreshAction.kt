package cn.draridex.jiyi

/**
 * Card-level refresh callback; it does the same as AlbetoDeviceRefreshAction.
 */
internal class CardRefreshAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }

}
