/*
 * Click handler that simply calls the supplied saveNickname function.
 */
package cn.draridex.jiyi

class SaveNicknameClick(
    private val saveNickname: () -> Unit
) : (() -> Unit) {
    override fun invoke() { saveNickname() }
}
