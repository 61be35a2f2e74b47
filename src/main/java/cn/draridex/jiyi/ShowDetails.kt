/*
 * A zero-argument callback that sets the shared details flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowDetails(
    private val details: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        details.value = true
    }
}
