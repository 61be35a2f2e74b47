/*
 * A callback that first clears loginPrompt and then sets showLogin to true, so the prompt closes
 * before login shows.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class LoginPromptDismissAction(
    private val loginPrompt: MutableState<Boolean>,
    private val showLogin: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        loginPrompt.value = false
        showLogin.value = true
    }
}
