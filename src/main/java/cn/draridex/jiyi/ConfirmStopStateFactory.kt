/*
 * Creates a new confirm-stop state holder that starts false; each call returns a separate
 * instance.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.mutableStateOf

private object ConfirmStopStateFactory : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> = mutableStateOf(false)
}
