/*
 * Forwards each edit of the password field into passwordState through setPassword.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AccountScreen_29_4_1_14_1(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
    }
}
