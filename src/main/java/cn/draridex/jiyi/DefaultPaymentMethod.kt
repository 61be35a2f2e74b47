/*
 * Returns a new observable payment-method state, starting at "wechat", on each call.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultPaymentMethod : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("wechat")
}
