/*
 * Hides the shared card by setting its flag to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ShowCardHide(
    private val showCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showCard.value = false }
}
