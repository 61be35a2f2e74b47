/*
 * Forwards each edit of the SMS code field into smsCodeState via setSmsCode.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class AccountScreen_29_4_1_3_1(
    private val smsCodeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setSmsCode(smsCodeState, it)
    }
}
