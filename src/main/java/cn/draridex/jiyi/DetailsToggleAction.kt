/*
 * Flips the shared details flag on every invocation, as a no-argument function.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class DetailsToggleAction(
    private val details: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        details.value = !details.value
    }
}
