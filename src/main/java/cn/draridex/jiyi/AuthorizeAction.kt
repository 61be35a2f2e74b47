/*
 * Function object that calls authorize on the held model when invoked.
 */
package cn.draridex.jiyi

internal class AuthorizeAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.authorize()
    }

}
