/*
 * When invoked, it writes the Boolean fixed at construction into the given shared state, so
 * repeated calls change nothing further.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetAnnualAction(
    private val value: Boolean,
    private val annual: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        annual.value = value
    }
}
