/*
 * A callback bound to one billing-period flag, which it writes into the shared annual state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SetBillingPeriod(
    private val value: Boolean,
    private val annualState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        annualState.value = value
    }
}
