/*
 * Callback that sets the shared show-card flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowCardOn(
    private val showCard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCard.value = true
    }
}
