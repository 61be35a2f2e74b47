/*
 * Makes a new Compose Boolean state starting at false; each call returns a separate instance.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CancelOrderDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
