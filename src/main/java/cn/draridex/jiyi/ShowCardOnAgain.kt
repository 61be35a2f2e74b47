/*
 * Callback that sets the shared show-card flag to true, just like ShowCardOn.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowCardOnAgain(
    private val showCard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCard.value = true
    }
}
