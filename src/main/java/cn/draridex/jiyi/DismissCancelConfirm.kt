/*
 * Closes the cancel-order confirmation dialog by setting its shown state to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class DismissCancelConfirm(private val confirmCancelOrder: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        confirmCancelOrder.value = false
    }
}
