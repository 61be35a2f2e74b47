/*
 * Shows the shared card by setting its flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowCardShow(
    private val showCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showCard.value = true }
}
