/*
 * Forwards each edit of the confirmation field into confirmationState via setConfirmation.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AccountScreen_29_4_1_7_1(
    private val confirmationState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setConfirmation(confirmationState, it)
    }
}
