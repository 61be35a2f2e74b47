/*
 * Callback that sets the shared showCard flag to true; it never clears it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowCardSetter(private val showCard: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCard.value = true
    }
}
