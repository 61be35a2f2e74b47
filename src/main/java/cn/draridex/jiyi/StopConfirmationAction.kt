/*
 * On confirm, dismisses the confirmation first, then runs the stop callback.
 */
package cn.draridex.jiyi

internal class StopConfirmationAction(
    private val onDismiss: () -> Unit,
    private val onStop: () -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        onDismiss()
        onStop()
    }
}
