/*
 * Sets the shared confirm-stop flag to true; nothing here clears it.
 */
package cn.draridex.jiyi

private class ConfirmStopRequest(private val confirmStop: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmStop.value = true }
}
