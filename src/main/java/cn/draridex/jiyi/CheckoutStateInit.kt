/*
 * Each call returns a new observable Compose nullable string state that starts as null, with no
 * value set yet.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CheckoutStateInit : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
