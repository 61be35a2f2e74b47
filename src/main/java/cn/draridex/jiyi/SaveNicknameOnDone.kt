/*
 * Keyboard action handler that ignores its KeyboardActionScope and just calls saveNickname.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.text.KeyboardActionScope

class SaveNicknameOnDone(
    private val saveNickname: () -> Unit
) : ((KeyboardActionScope) -> Unit) {
    override fun invoke(scope: KeyboardActionScope) { saveNickname() }
}
