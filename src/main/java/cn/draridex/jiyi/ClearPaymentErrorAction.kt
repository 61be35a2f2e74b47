/*
 * Clears the payment error text; usable as a no-argument callback.
 */
package cn.draridex.jiyi

internal class ClearPaymentErrorAction(
    val paymentError: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        paymentError.value = ""
    }
}
