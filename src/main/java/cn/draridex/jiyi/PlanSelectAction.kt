/*
 * Click handler for one plan: signed-in users get the plan's name written to the shared checkout
 * state, others trigger the login callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

data class PlanSelectAction(
    val loggedIn: Boolean,
    val onLoginRequested: () -> Unit,
    val plan: DisplayPlan,
    val checkoutState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (loggedIn) {
            checkoutState.value = plan.name
        } else {
            onLoginRequested()
        }
    }
}
