/*
 * Forwards each edit of the password field into passwordState via setPassword.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AccountScreen_29_4_1_6_1(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
    }
}
