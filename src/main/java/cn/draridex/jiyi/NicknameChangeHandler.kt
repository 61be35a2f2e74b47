/*
 * Writes each new string straight into the nickname state, unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class NicknameChangeHandler(
    private val nickname: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(it: String) { nickname.value = it }
}
